// 特效层定义特效的行为和动画等
public final class SpriteLayer
{
   public BaseScreen[] sprites;         // 需要显示的特效 
   public byte[][]     entries;         // sprite下标, stat, aniID, isFull, dx, dy, ddy, maxDy
   /**
    * Only rows 0..entryCount-1 are live, and as a byte it can count at most 127 rows.
    */
   public byte         entryCount;      // 当前显示特效数量
   public short        spriteAnimId;    // 初始图片ID
   private LandlordGame ownerGame;    // 游戏地图
   private GameCanvas  resources;       // 图像和数据资源 
   
   // 构造方法
   public SpriteLayer(LandlordGame ownerGame, GameCanvas resources, int spriteAnimId, 
                 int maxSprites)
   {
      sprites = null;
      entries = null;
      entryCount = 0;
      this.spriteAnimId = -1;
      
      // The owner, resources and animation ID must be set before allocate, which passes them to
      // every BaseScreen it builds.
      this.ownerGame = ownerGame;  
      this.resources = resources;
      this.spriteAnimId = (short)spriteAnimId;
      
      // 分配空间
      allocate(maxSprites);
   } // SpriteLayer()
   
   // 分配sprite,entry_aniID
   private void allocate(int maxSprites)
   {
      // One BaseScreen per slot is created here and kept; later calls only edit rows of entries
      // and reinitialise these objects.
      sprites = new BaseScreen[maxSprites];
      entries = new byte  [maxSprites][8];   // 数据列分别记录{sprite下标,stat,aniID,isFull,dx,dy,ddy,maxDy};
      for (int i = 0; i < sprites.length; i++)
         sprites[i] = new BaseScreen(ownerGame, resources, spriteAnimId, 0);
      GameUtils.fillTable(entries, -1);   // entrise全部设置为-1
      entryCount = 0; 
   } // allocate()
   
   // 向场景增加特效
   public final void addEffect(int effectId, int mapX, int mapY, BaseScreen sprite, int
         stat, int endX, int endY, int aniID, boolean isFull, int dx, int dy, 
         int accelY, int maxDy)
   {
      // 找到要放置特效的下标i
      int i;
      // insertSorted picks the row, and a negative result drops the effect. Column 0, the sprite
      // slot, is not written here; it is read from the returned row.
      if ((i = GameUtils.insertSorted(entries, stat, true, entryCount)) < 0)
         return;
      
      // 初始化特效buffer
      entries[i][1] = (byte)stat;         // 状态
      entries[i][2] = (byte)effectId;     // ID
      entries[i][3] = (byte)(isFull ? 1 : 0);   // isFull 是否按完整模式播放动画
      entries[i][4] = (byte)dx;           // 横向变化
      entries[i][5] = (byte)dy;           // 纵向位移
      entries[i][6] = (byte)accelY;        // 纵向速度增量
      entries[i][7] = (byte)maxDy;        // 纵向速度极限
      entryCount++;
      
      sprites[entries[i][0]].init(effectId, mapX, mapY, null, endX, endY, 0); // 初始化特效
   } // addEffect()
   
   // 根据ID和状态删除一个特效
   public final void removeEffect(int effectId, int stat)
   {
      // Walks from the last row down and keeps going after a match, so every row with this ID and
      // state is removed.
      for (int i = entryCount-1; i >= 0; i--)
         // 找到要删除的特效
         if (entries[i][2] == effectId && entries[i][1] == stat)
         {
            GameUtils.removeRow(entries, i, entryCount);
            entryCount--;
         }
   } // removeEffect()

   // 按特效移动规则计算下一时刻特效位置
   public final void advance()
   {
      for (int i=entryCount-1; i>= 0; i--)
      {
         // 按照特效buffer要求初始化sprite
         sprites[entries[i][0]].effectId = entries[i][2];
         sprites[entries[i][0]].step();
         // The move uses dy from before accelY is added: dy 2, accelY 1, maxDy 4 moves the sprite
         // 2, 3, 4, 4 on successive calls.
         sprites[entries[i][0]].posX += entries[i][4];
         sprites[entries[i][0]].posY += entries[i][5];
         entries[i][5] += entries[i][6];   // y轴位移速度增加
         // Only the upper limit is enforced; dy has no lower bound.
         if (entries[i][5] > entries[i][7])
            entries[i][5] = entries[i][7];   // 不能超过y轴速度极限
         // 循环播放一次后就删除特效
         if (entries[i][3] == 1 && sprites[entries[i][0]].finished)
            if (sprites[entries[i][0]].loopCount > 0)
            {
               // Only isFull rows are removed here, once the sprite is finished with a positive
               // loopCount. Other rows stay until removeEffect or clear.
               GameUtils.removeRow(entries, i, entryCount);
               entryCount--;
            }
      }
   } // advance()
   
   // 状态为3时特殊处理
   public final void updateSpecial(int playerID, int stat)
   {
      // Same motion step as advance, but only for rows with ID 52 and state 3, and no row is ever
      // removed.
      for (int i = entryCount-1; i >= 0; i--)
         // 找到ID为52、状态为3的特效
         if (entries[i][2] == 52 && entries[i][1] == 3)
         {
            // 按照特效buffer要求初始化sprite
            sprites[entries[i][0]].effectId = entries[i][2];
            sprites[entries[i][0]].step();
            sprites[entries[i][0]].posX += entries[i][4];
            sprites[entries[i][0]].posY += entries[i][5];
            entries[i][5] += entries[i][6];   // y轴位移速度增加
            if (entries[i][5] > entries[i][7])
               entries[i][5] = entries[i][7];   // 不能超过y轴速度极限
         }
   } // updateSpecial()
   
   // 设置特效的位置
   public final void setPosition(int playerID, int stat, int x, int y)
   {
      // Only the sprite with ID 0x31 and this state is moved; nothing happens if no row matches.
      BaseScreen sprite = findSprite(0x00000031, stat);
      if (sprite == null)
         return;
      
      sprite.posX = x;
      sprite.posY = y;
   } // setPosition()
   
   // 刷新特效
   public final void applyAll(int effectWidth, int effectHeight, int 
         clipX, int clipY, int clipW, int clipH)
   {
	   // Rows are updated first to last, each at zero offset within the given clip rectangle.
	   for (int i = 0; i < entryCount; i++)
      {
         sprites[entries[i][0]].effectId = entries[i][2];
         // 动画图片刷新
         sprites[entries[i][0]].update(0, 0, clipX, clipY, 
         clipW, clipH);
      }
   } // applyAll()
   
   // 更新 特效的位置、动画ID、动画图片数据
   public final void applyMatching(int x, int y, int clipX, int clipY, 
         int clipW, int clipH, int effectId, int stat)
   {
	   // 根据插入特效buffer序列刷新动画
      for (int i = 0; i < entryCount; i++)
         if (entries[i][2] == effectId && entries[i][1] == stat)
         {
            // 顺便修改当前显示动画ID
            sprites[entries[i][0]].effectId = entries[i][2];
            // Every matching row is drawn at offset x, y, not just the first.
            sprites[entries[i][0]].update(x, y, clipX, clipY, 
                  clipW, clipH);
         }
   } // applyMatching()
   
   //　找特效数字ID
   public final int getValue(int effectId, int stat)
   {
      BaseScreen sprite = findSprite(effectId, stat);
      // -1983 is returned when no row matches, so callers must tell it apart from real values.
      if (sprite == null)
         return -1983;
      return sprite.getValue();
   } // getValue()
   
   // 找到该sprite对应的BaseScreen
   public final BaseScreen findSprite(int effectId, int stat)
   {
      byte index = -1;
      // The first matching row in row order wins; index stays -1 when none matches.
      for (int i = 0; i < entryCount; i++)
         if (entries[i][2] == effectId && entries[i][1] == stat)
         {
            index = entries[i][0];
            break;
         }
      if (index == -1)
         return null;
     
      return sprites[index];
   } // findSprite()
   
   // 判断特效是否完整播放
   public final boolean isFinished(int effectId, int stat)
   {
      BaseScreen sprite = findSprite(effectId, stat);
      // A removed or never-added effect reports true.
      if (sprite == null)
         return true;
      return sprite.finished;
   } // isFinished()
   
   /**
    * Fills every column with -1 and zeroes the count; the BaseScreen objects stay allocated.
    */
   public final void clear()
   {
      GameUtils.fillTable(entries, -1);
      entryCount = 0;
   } // clear()
   


} // SpriteLayer
