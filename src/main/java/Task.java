// A request to the ranking server: GET url, or POST body to it when body is set. The worker puts
// the reply text in reply and reports to the listener.
public final class Task {
  private int type;
  String url;
  String body;
  String reply;
  TaskListener listener;

  Task(int type, String url, String body, TaskListener listener) {
    this.type = type;
    this.url = url;
    this.body = body;
    this.listener = listener;
  }

  public final int getType() {
    return type;
  }
}
