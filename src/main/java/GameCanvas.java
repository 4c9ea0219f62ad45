/*
 * Runs the game loop and is the drawing surface for a LandlordGame, which reads and writes this
 * canvas's fields and calls back into its drawing helpers. A thread started by the constructor
 * repeats game.update() and refresh() about every 80 ms until quit() sets the stop flags, then
 * calls destroyApp. refresh() triggers paint(), which keeps the first Graphics it receives in the
 * public graphics field; every draw helper writes through that field, so none of them work before
 * the first paint. Key and pointer events go straight to the game, and hide/resume events save and
 * restore the game's top state. Network results arrive through onResponse and update game or
 * ranking data.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts both as the MIDP screen and as the GameListener that receives upload and ranking results.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
        	private LandlordGame game;	// 游戏逻辑
        	public  GameMIDlet midlet;
        	private boolean destroyed;	// 标志游戏的结束
        	private boolean paused;		// 标志暂停(显示菜单,发生电话,特殊帧(图像,动画))
        	public Graphics graphics;    //  让GameEngine访问
        	
        	
        	
                /**
                 * Holds one saved clip rectangle, shared by every instance, so a second pushClip
                 * before popClip replaces the first saved rectangle.
                 */
                private static int[] clipBackup = new int[4];    //画面剪切备份

                public Counter view;
                public TileTransition transition;


              /** 
                 * 该标识表明了应用程序被挂起
                 */
                public boolean suspended = false;
                /**
                 * 游戏被最小化前的用户屏幕
                 */
                private byte savedScreen = 0;
                /**
                 *保存用户当前屏幕标签
                 */
                private byte savedFlag = 0;
              /**
                 * 该内容为UI上面显示的文字
                 */
                private static String message = "";

                /**
                 * Created lazily by getRankingForm and read by onResponse for type 9 results; it
                 * is static, so all canvases share one form.
                 */
                public  static GameScreen rankingForm;
                
              /**
                 * 窗口变量,定义进度条参数
                 */
                 public int progress = 0;
                /**
                 * The menu progress bar fill width is progress*barWidth/progressMax; for example,
                 * progress 45 gives 45*108/90 = 54 pixels.
                 */
                private int progressMax = 90;
                private int barWidth = 108;
                
               /**
                 * 定义图像帧序列
                 */
                private int frame = 0;
                /**
                 * 文字滚动起点
                 */
                 private int scrollX = 0;
                  /**
                 * 广告图标帧
                 */
                 public static int adIndex = 0;
                
            
            	private int counter = 0;


        	/**
        	 * 创建画布并启动游戏线程
         	*/
        	public GameCanvas(GameMIDlet m) {
            		// The game is built before Counter and TileTransition because the transition
            		// takes the game. The thread starts last, so run() sees every field already
            		// set; paused starts false, so the loop begins at once.
            		super();
            		// 设置全屏幕
            		setFullScreenMode(true);
            		//游戏MIDlet指定自己
            		midlet = m;

			//创建GameEngine(游戏逻辑)
			game = new LandlordGame(this);
			
			// 创建对象Counter and TileTransition（对象添加）
			this.view = new Counter(this);
                        this.transition = new TileTransition(this.game, this);
			
			// 用一个执行的线程去执行方法run。

            		new Thread(this).start();
        	}

        /**
         * 方法run
         */
        public final void run() {
            // The outer loop polls every 80 ms while paused and exits only when destroyed is set.
            // The inner loop runs one frame per pass.
            while (!destroyed) {
                // 绘制和调用GameEngine逻辑
                while (!paused) {
                        // Each frame is timed so the loop can pad it to 80 ms; for example, a 30
                        // ms update plus redraw is followed by a 50 ms sleep.
                        long begin = System.currentTimeMillis();        //开始进程
                        // An exception from one frame is printed and the loop continues with the
                        // next frame, so a single failing frame does not stop the game.
                        try {
                             game.update(); 		// 游戏进程
                             this.refresh();		// 绘制屏幕
                        } catch (Exception e) {
                             e.printStackTrace();
                        }
                        long end = System.currentTimeMillis();                       


                        // 当线程总在80ms之内结束的时候，
			// 它将会睡眠一段时间。要不潜在资源的疯狂
                        if (end - begin < 80) {
                            	try {
                                	// No sleep happens when a frame takes 80 ms or longer, so slow
                                	// frames run back to back.
                                	Thread.sleep(80 - (end - begin));
                            	} catch (Exception sleepException) {
                                	//没什么办法	
                            	}
                        }
                }
                try {
                    Thread.sleep(80);
                } catch (InterruptedException ex) {
                }
            }

            //调用MIDlet的摧毁方法。
            midlet.destroyApp(true);
        }

        /**
         * 当游戏被销毁，此函数被调用。
 	*/
        public final void quit() {
            // paused is set together with destroyed so the inner loop ends after its current frame
            // and the outer loop then ends as well. notifyDestroyed runs on the caller's thread,
            // while destroyApp is still called later from run().
            destroyed = true;
            paused = true;
            midlet.notifyDestroyed();
        }




        /**
         * 当Canvas变为可视是，Canvas将被调用。
         */
        public final void showNotify() {
            	// Clears input so a key held while the canvas was hidden does not carry over, then
            	// restarts the inner loop. suspended is not cleared here; only resume() clears it.
            	game.resetInput();
            	paused = false;
        }

        /**
         * 当Canvas被隐藏时callback被调用
         */
        public final void hideNotify() {


            // The suspended guard makes repeated hide events save the screen once; otherwise a
            // second call would save the substitute state 7 over the real one.
            if( !suspended ) {

                suspended = true;

                // 停止当前的模式

            	   game.resetInput();

                // 暂停游戏线程

                paused = true;

                // 保存当前的屏幕流以便重新继续进行游戏

                savedScreen = game.states[0];
                // The top state and its argument are stored before state 7 replaces them; resume()
                // puts both back.
                savedFlag   = game.stateArgs[0];
                // The loop is already paused, so the following refresh() is the only frame drawn
                // in this state until play resumes.
                game.states[0] = 7;

                 

	            // 立即重绘当前屏幕

                refresh();

                //游戏被阻止，播放会停止

                game.musicPlayer.stop();

            }
        }

        /**
         * 当用户触及手机键盘最后一个键时，Canvas将被触发
         */
        public final void resume() {

            // Restores only when game action 0 is reported pressed and the game is suspended; any
            // other key leaves the substitute state in place.
            if( game.isActionPressed(0,true) && suspended ) {

                suspended = false;

                // 继续前一个用户标识

                game.states[0]    = savedScreen;
                // After restoring, music restarts unless the restored argument is 13, 15 or 16, so
                // those screens come back silent.
                game.stateArgs[0] = savedFlag;

                // 处理不恰当的指示动画

                if( game.needsNavigate )

                	game.needsNavigate = false;

                // 继续播放游戏

                if( game.stateArgs[0] != 15 && game.stateArgs[0] != 16 && game.stateArgs[0] != 13 )

                game.musicPlayer.play();
              }
        }


        //----------------------------------------------------------------------------------------------------------------------
        // 渲染绘图
        //----------------------------------------------------------------------------------------------------------------------

        /*
         *通过这个图形内容绘制屏幕并显示
         */
        public final void drawReturnHint() {
            //填充背景
            fillRectangle( 0, 0, 240, 320, 0x000000 );
            //绘制文本
            graphics.setColor( 0xffffff );
            // x = 120 with HCENTER centres the text on the 240-pixel-wide screen.
            graphics.drawString( "按5键返回", 120, 140, Graphics.TOP|Graphics.HCENTER );
        }



        /**
    	 * 负责渲染GameEngine所绘制的图像到屏幕上。
         */
        public final void paint(Graphics g) {
            // The first Graphics handed to paint is kept and reused for every later paint and for
            // all helper methods.
            if( graphics == null )
                graphics = g;

   	     // the sub-graphics may be null if the canvas is changed in the background
	           if( graphics != null ) {
                // 渲染游戏
                graphics.setColor( 0x000000 );
                // The whole 240x320 screen is cleared to black each frame before the game draws,
                // so game.render always starts from a blank frame.
                graphics.fillRect( 0, 0, 240, 320 );

                // game.render draws back through this canvas's helpers, which use the graphics
                // field set just above.
                game.render();

				graphics.setColor(0xff0000);
                // The static message is drawn in red over the game output, centred on the screen;
                // it is empty by default.
                graphics.drawString(message,120,160, Graphics.TOP|Graphics.HCENTER );

            }
        }
        /**
         * 绘制轮廓线
         */
        public final void drawOutline(int x, int y, int width, int height, int color) {
            // The colour stays set on graphics after this call, so later text or shapes use it
            // unless they set their own.
            graphics.setColor(color);
            graphics.drawRect(x, y, width, height);
        }
        /**
         * 用给定的颜色和形状绘制矩形
         */
        public final void fillRectangle(int x, int y, int width, int height, int colour) { 	
            // As with drawOutline, the chosen colour remains the current colour after the fill.
            graphics.setColor(colour);
            graphics.fillRect(x, y, width, height);
        }


        public final void keyPressed(int keyCode) {

			// Raw key codes go to the game, which maps them to actions.
			game.queueAction(keyCode);

        }


        public final void keyReleased(int keyCode) {

		    // Releases go to the game so it can clear the matching held action.
		    game.releaseAction(keyCode);

        }


        public final void pointerDragged(int x, int y) {
        }


        public final void pointerPressed(int x, int y) {
        	// Touch coordinates are passed through unchanged.
        	game.handleTouch(x, y);
        }


        public final void pointerReleased(int x, int y) {
            // A release only asks the game to redraw; the touch itself is handled on press.
            game.requestRedraw();
        }

        public final void drawSprite(Image spriteSheetImg, int imageX, int imageY, int anchor){

		       // Uses the caller's anchor as given, so imageX and imageY name whichever point the
		       // anchor selects.
		       graphics.drawImage(spriteSheetImg, imageX, imageY, anchor);

               }




        /**
         * 保护原生的Canvas图形裁剪
         */
        public final void pushClip(int x, int y, int width, int height) {
            // Saves the current clip before narrowing it; only one level is kept, so pushClip and
            // popClip must alternate.
            clipBackup[0] = graphics.getClipX();
            clipBackup[1] = graphics.getClipY();
            clipBackup[2] = graphics.getClipWidth();
            clipBackup[3] = graphics.getClipHeight();
            graphics.setClip(x, y, width, height);
     	
        }


        /**
         * 将原生的Canvas图形裁剪恢复到pushClip()之前的状态。
         */
        public final void popClip() {
            // Restores the rectangle saved by the latest pushClip.
            graphics.setClip(clipBackup[0], clipBackup[1], clipBackup[2], clipBackup[3]);
        }
        
        
       

        /**
         * 刷新屏幕
         */
        public final void refresh() {

			// repaint only queues a paint; serviceRepaints blocks until paint has run, so the
			// frame is fully drawn before run() measures its time.
			repaint();
           
            serviceRepaints();

        }






    
    /**
     * 得到排名表单形状窗口
     * @return排名表单.
     */
        public final GameScreen getRankingForm() {
        // The form is built once and then reused. The -21 and -22 passed below are the left and
        // right soft key codes.
        if( rankingForm == null ) {
            rankingForm = new GameScreen(
				     midlet, Display.getDisplay(midlet),
                     this, this,
                     240, 320,
                     // 左右软键码
                     -21, -22,
                     104, 58,
                     "");
        }
        return rankingForm;
        }


/**
     * 绘制排名屏幕，用图形区位排名用户和分值
     */
        public final void drawRankingScreen() {

            // 绘制分值和用户的名字
            int itemHeight = GameUtils.FONTS[0].getHeight();
            // Title in red; the header and rows that follow are white in FONTS[0].
            graphics.setColor(0xff0000);
            graphics.drawString("QQ积分榜单",120,5,Graphics.TOP|Graphics.HCENTER);

            graphics.setFont( GameUtils.FONTS[0] );
            graphics.setColor( 0xffffff );
            // One row is drawn per saved record, with no upper limit on the count.
            int count      = LandlordGame.savedRecords.length;
            graphics.drawString("排名",2,30,Graphics.TOP|Graphics.LEFT);
            graphics.drawString("积分",42,30,Graphics.TOP|Graphics.LEFT);
            graphics.drawString("昵称",120,30,Graphics.TOP|Graphics.LEFT);

            for (int i=0; i<count; i++) {
                 // Rows start at y = 50 and step by the font height plus one pixel; with a
                 // 16-pixel font, the third row (i = 2) sits at 50 + 2*17 = 84.
                 graphics.drawString( (i+1)+"", 10, 50+i*(itemHeight+1), Graphics.TOP|Graphics.LEFT );
                 graphics.drawString( LandlordGame.savedRecords[i].count+"", 42, 50+i*(itemHeight+1), Graphics.TOP|Graphics.LEFT );
                 graphics.drawString( LandlordGame.savedRecords[i].name,   120, 50+i*(itemHeight+1), Graphics.TOP|Graphics.LEFT );
		}

		graphics.setColor(0xff0000);

                // Footer text is anchored by its bottom edge at y = 315, with the soft key labels
                // in the left and right corners.
                graphics.drawString("0键刷新排行", 120, 315, Graphics.BOTTOM|Graphics.HCENTER);
                
                graphics.setColor(0xffffff);

		graphics.drawString("确定", 5, 315, Graphics.BOTTOM|Graphics.LEFT);

		graphics.drawString("返回", 235, 315, Graphics.BOTTOM|Graphics.RIGHT);


        }



       

	/**
     * 绘制加载屏幕，用来指示用户等待
     *
     */
         public final void drawLoadingScreen() {
            // Sets its own font and colour because it does not clear the screen or reset state;
            // paint has already filled the background.
            graphics.setFont( GameUtils.FONTS[0] );
            graphics.setColor( 0xffffff );
            graphics.drawString("数据获取中......", 120, 160, Graphics.TOP|Graphics.HCENTER );
            graphics.drawString("返回", 235, 315, Graphics.BOTTOM|Graphics.RIGHT );

        }

                  

     /**
     * 绘制主菜单屏幕
     *
     */
        public final void drawMenuScreen(Image[] bar,Image[] num,int width) {

        // frame cycles 0 to 3 and drives the two-position nudge of the arrow buttons below.
        frame ++;
		//驱动动画序列
                if( frame >= 4 ) {
                    frame = 0;
                }

                //重绘更新进度条

                if( progress < progressMax ) {
                    // progress grows by 2 per call and reaches 90 after 45 calls. The following
                    // call advances urlIndex through 0, 1, 2 and back to 0, then resets progress
                    // to 0.
                    progress = progress + 2;
                }
                else if( progress >= progressMax ) {
                        if( LandlordGame.urlIndex < 2 ) {
                            LandlordGame.urlIndex += 1;
                        }
                        else if( LandlordGame.urlIndex >= 2 ) {
                                LandlordGame.urlIndex = 0;
                        }
                    progress = 0;
                }

                 //开始绘制

                graphics.setColor( 0x000000 );
                // Resets the clip to the full screen, so a clip left by an unmatched pushClip does
                // not hide the menu.
                graphics.setClip(0,0,240,320);
                graphics.fillRect(0,0, 240, 320);

                // 绘制菜单中的文字图像
                graphics.setColor( 0xffffff );
                graphics.setFont( GameUtils.FONTS[0] );

                // bar[0] to bar[2] are the headline images for the three items; (240 - width) >> 1
                // centres the one for urlIndex.
                graphics.drawImage( bar[LandlordGame.urlIndex], (240-bar[LandlordGame.urlIndex].getWidth())>>1, 4, 0 );	// 绘制当前帧的标签图像

	// 游戏类型
                switch ( LandlordGame.urlIndex ) {
                    case 0:
                        String[] phrases1 = {
                            "斩妖伏魔录4",
                            "最强动作手游！",
                            "爽到爆的快感！"
                        };
                    for (int i=0; i<phrases1.length; i++) {
                     // The three lines sit under the headline image, starting 5 pixels below it
                     // and spaced 20 pixels apart.
                     graphics.drawString( phrases1[i],120, bar[0].getHeight()+5+i*20, Graphics.TOP|Graphics.HCENTER );
                    }

                    break;
                    case 1 : 
                        String[] phrases2 = {
                        "宠物王国5-彩虹",
                        "鬼王觉醒，世界危机",
                        "危机来临，谁来救世！"
                        };
                        for (int i=0; i<phrases2.length; i++) {
                     graphics.drawString( phrases2[i],120, bar[1].getHeight()+5+i*20, Graphics.TOP|Graphics.HCENTER );
                    }

                    break;
                    case 2: 
                        String[] phrases3 = {
                            "反恐特警3",
                            "看尽警匪恩怨",
                            "激享火爆枪战!"
                        };

                        for (int i=0; i<phrases3.length; i++) {
                     graphics.drawString( phrases3[i],120, bar[2].getHeight()+5+i*20, Graphics.TOP|Graphics.HCENTER );

                    }
            	 }

			   

		 // 资费提示
		 String feeTips[] = {
            	  "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！"
		 };
            	
		for (int i=0; i<feeTips.length; i++) {
            		// The notice is centred at 320 + scrollX, so it moves left one pixel per call;
            		// right after a reset to 240 its centre is at x = 560.
            		graphics.drawString(feeTips[i], 320+scrollX, bar[2].getHeight()+15+60, Graphics.TOP|Graphics.HCENTER );
                     
            	}

            	// Resets once scrollX falls below minus sixteen times the notice's character
            	// count.
            	if( scrollX < -(feeTips[0].length()<<4) ) {
        	              scrollX = 240;
			}
			else {
                              scrollX--;
			}

			  // 游戏按钮
        	if( frame < 2 ) {

                            // During frames 0 and 1 the arrows sit at x = 20 and 220; during
                            // frames 2 and 3 they move 2 pixels outward, which makes them pulse.
                            graphics.drawImage( bar[3], 20, 248, 0 );
                            graphics.drawImage( bar[5], 220, 248, Graphics.TOP|Graphics.RIGHT );

			}
			else {

                             graphics.drawImage( bar[3], 18, 248, 0 );
                             graphics.drawImage( bar[5], 222, 248, Graphics.TOP|Graphics.RIGHT );
			}

			for( int i = 0; i < 3; ++i ) {

                            // num holds pairs: odd index 2i+1 is the unselected digit and even
                            // index 2i is the selected one, drawn over it at x = 61, 104 and 147.
                            graphics.drawImage( num[(i<<1)+1], 61+43*i, 244, 0 );	// 绘制未选中的游戏序号

                            if( LandlordGame.urlIndex == i ) {

                            	// 绘制当前选中的游戏序号

                                graphics.drawImage( num[i<<1], 61+43*i, 244, 0 );

				}


            	}

            	// 进度条

                graphics.setColor( 0xdf0024 );
                // Integer arithmetic: progress 2 gives 216/90 = 2 pixels, and progress 90 fills
                // the full 108.
                graphics.fillRect(66,281,progress*barWidth/progressMax,3);

            	// 进度条边框

                graphics.drawImage( bar[4], (240-bar[4].getWidth())>>1, 278, 0 );

            	// 底部软键文字

                graphics.setClip(0, 0, 240, 320);
                graphics.setColor( 0xffffff );
                graphics.drawString( "免费下载", 2, 318, Graphics.BOTTOM|Graphics.LEFT );
                graphics.drawString( "退出", 238, 318, Graphics.BOTTOM|Graphics.RIGHT );

            }


            public final void openUrl(String urlString) {

            	try {

            		// Any exception from platformRequest is discarded, and its boolean result is
            		// not used.
            		this.midlet.platformRequest(urlString);
           
            	}
            	catch( Exception ignored ) {
            	}
            }
            

         

            public final void drawAdBanner() {
            	if( LandlordGame.signImages != null ) {


                    // Alternates between the first two sign images by the parity of adIndex,
                    // anchored at the bottom-right corner.
                    graphics.drawImage( LandlordGame.signImages[adIndex%2], 238, 318, Graphics.BOTTOM|Graphics.RIGHT );
          
                }

            }	
            
            

           

public final void onResponse(int type,  CodedText stringResponse) {

		// Type 3 carries text for the game; type 9 only signals that the ranking form's items are
		// ready. Codes other than 0 and -1 are ignored for both types.
		if (type == 3) {

			int httpCode = stringResponse.getCode();

			if (httpCode == 0) {

				String pointsResponse = stringResponse.getText();

					
                                // On success the response text goes to the game, which keeps it as
                                // pendingName; drawUploadScreen shows it in state 102.
                                this.game.setPendingName(pointsResponse, type);

				} else if (httpCode == -1) {
					// Code -1 hands control back to the game's menu handling with the same type.
					this.game.onMenuSelect(type);

                }

             


			} else if (type == 9) {

				

				int httpCode = stringResponse.getCode();

				if (httpCode == 0) {

					
                                        // Reads the static form directly, so getRankingForm must
                                        // have created it before a type 9 response arrives.
                                        LandlordGame.savedRecords = GameCanvas.rankingForm.getItems();


				} else if (httpCode == -1) {
					this.game.onMenuSelect(type);

                }

        }



    }

             /**
         * 绘制上传菜单
         */
         public final void drawUploadScreen(int uploadState) {

          // Clip, font and red colour are set for every state; an uploadState other than 101, 102
          // or 103 draws nothing more.
          int menuHeight = GameUtils.FONTS[0].getHeight();
          graphics.setClip( 0, 0, 240, 320 );
          graphics.setFont( GameUtils.FONTS[0] );
          graphics.setColor( 0xff0000 );

          // Indexes into each state's label array, so the left soft key always shows label 0 and
          // the right shows label 1.
          byte[] options = { 0, 1 };
          
          switch( uploadState ) {
          
          
          case 101:

                 // Shows the larger of the current and best score; for example, a total of 120
                 // against a best of 300 shows 300.
                 if (game.totalScore > game.bestScore) {
                    LandlordGame.displayScore = game.totalScore;
                 } else {
		    LandlordGame.displayScore = game.bestScore;
		 }

                   

                  drawWrappedText( "您目前的积分为：" + LandlordGame.displayScore+"分！免费上传(不含通信费)。 QQ游戏积分，挑战QQ手游PK台，PK英雄榜，赢取大奖！", 200, 20, 60, 0xffffff, 20 );
                  graphics.setColor( 0xffffff );
                  // The title here is white because of the setColor above; in 102 and 103 the
                  // title is drawn while the colour is still red.
                  graphics.drawString( "积分上传", 120, 10, Graphics.TOP|Graphics.HCENTER );
                  String[] uploadLabels = { "上传", "返回" };
                  graphics.setColor( 0xffffff );
                  graphics.drawString( uploadLabels[options[ 0 ]], 2, 318, Graphics.BOTTOM|Graphics.LEFT );
                  graphics.drawString( uploadLabels[options[ 1 ]], 238, 318, Graphics.BOTTOM|Graphics.RIGHT );

                     
                 break;
   		 
                        
                    

                     case 102:
   
                   
                   graphics.drawString( "积分上传", 120, 10, Graphics.TOP|Graphics.HCENTER );
                   String[] resultLabels = { "确定", "返回" };
                   // pendingName is the server text stored by onResponse for type 3.
                   drawWrappedText( game.pendingName, 200, 20, 60, 0xffffff, 20 );
                   graphics.setColor( 0xffffff );
                   graphics.drawString( resultLabels[options[ 0 ]], 2, 318, Graphics.BOTTOM|Graphics.LEFT );
                   graphics.drawString( resultLabels[options[ 1 ]], 238, 318, Graphics.BOTTOM|Graphics.RIGHT );

                        
                        break;
                        
                         case 103:
                   
                   graphics.drawString( "积分上传", 120, 10, Graphics.TOP|Graphics.HCENTER );
                   drawWrappedText( "积分上传失败", 200, 20, 60, 0xffffff, 20 );
                   graphics.setColor( 0xffffff );
                   graphics.drawString( "返回", 238, 318, Graphics.BOTTOM|Graphics.RIGHT );
                     
                        


                   break;
          
           
          }

       }
         
        /**
         * 绘制滚动积分信息
         */
        public final void drawScrollTip() {

             // Runs only while the game flags a tip to show; the position and round counter are
             // static and persist between calls.
             if( game.needsRefresh ) {
                 // Font.getSize returns a MIDP size constant, not a pixel width, so the end
                 // position is that constant times the tip length plus 240.
                 int fontSize = GameUtils.FONTS[0].getSize()+0;
                 String tip = "获得积分,请在暂停菜单中上传积分参与QQ排行榜";
                 scrollPos[1] = 240 + fontSize * tip.length();
                 // The tip moves 2 pixels left per call and is drawn at x = 240 - scrollPos[0];
                 // the first pass starts from 120, mid-screen.
                 scrollPos[0] = scrollPos[0] + 2;

                 if( scrollPos[0] >= scrollPos[1] ) {
                     // The flag clears at the wrap that finds scrollRounds at 5. Because the
                     // counter is then set to 0 and incremented to 1, the first showing runs six
                     // passes and later showings run five.
                     if( scrollRounds >= 5 )  {
                         game.needsRefresh = false;
                         scrollRounds = 0;
                     }
                     scrollRounds += 1;
                     scrollPos[0] = 0;
                 }

                 GameUtils.drawMessage( graphics, tip, 240-scrollPos[0], 285, Graphics.BOTTOM|Graphics.LEFT , 0xff0000, GameUtils.FONTS[0]);
             }

        }

        private static int[] scrollPos        = { 120, 0 };
		private static byte scrollRounds  = 0;

        /**
         * Splits text into lines no wider than wrapWidth by the widths of FONTS[0], drawing each
         * at x = 20 and moving down one font height per line. Text uses whatever font graphics
         * currently has.
         */
        private void drawWrappedText(  String text, int wrapWidth, int horizontalOffset, int verticalOffset, int color, int lineSpacing ) {
            int cursorPos = 0;
            
            do{
                // 查找本行的断行位置，0 表示剩余文字可一次绘制完
                Font font = GameUtils.FONTS[0];
                int lineWidth = 0;
                // cursorPos stays 0 when the remaining text fits, and then the rest is drawn in
                // one go. If the very first character alone is wider than wrapWidth, the whole
                // remainder is also drawn as one line.
                cursorPos = 0;
                for( int i = 0; i < text.length(); i++ ) {
                    char ch = text.charAt( i );
                    if( ch == '\n' ) {
                        // A newline breaks the line, and the cursor skips past it so the next line
                        // starts after it.
                        cursorPos = i + 1;
                        break;
                    }
                    lineWidth += font.charWidth( ch );
                    if( lineWidth > wrapWidth ) {
                        // The character that overflows starts the next line. For example, with
                        // 12-pixel characters and wrapWidth 200, sixteen fit (192) and the
                        // seventeenth (204) breaks.
                        cursorPos = i;
                        break;
                    }
                }

                // 如果必须的话
                if( cursorPos == 0 ) {
                        graphics.setColor( color );
                        graphics.drawString( text, 20, verticalOffset, Graphics.TOP|Graphics.LEFT);
                        break;
                } else {
                         // 提取一行
                         String line = text.charAt( cursorPos - 1 ) == '\n' ? text.substring( 0, cursorPos - 1 ) : text.substring( 0, cursorPos );

                         graphics.setColor( color );
                         graphics.drawString( line, 20, verticalOffset, Graphics.TOP|Graphics.LEFT);

                        // The drawn part is dropped, and the loop measures the rest again; empty
                        // remaining text ends the loop on the next pass.
                        text = text.substring( cursorPos, text.length() );
                        // 移动到下行
                        verticalOffset += GameUtils.FONTS[0].getHeight();
                }              
              }while( true );
        }

	   }
