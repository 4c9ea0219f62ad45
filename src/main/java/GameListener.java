// What GameScreen reports to (GameCanvas): type 9 ranking, 3 score upload; code 0 success, -1 failure.
public interface GameListener {
  void onResponse(int type, CodedText response);
}
