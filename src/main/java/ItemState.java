// FormItem.state values (0: not focused).
public interface ItemState {
  int FOCUSED = 1;
}
