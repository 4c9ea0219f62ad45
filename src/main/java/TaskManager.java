import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Runs the server requests off the game thread: a queue served by one QueueWorker. The worker's
// priority is not 5 (normal-priority workers leave type 1 tasks queued): it takes every type.
public final class TaskManager {
  private Vector queue = new Vector();
  private Object lock = new Object();

  TaskManager() {
    QueueWorker worker = new QueueWorker(this);
    worker.setPriority(Thread.NORM_PRIORITY - 1);
    worker.start();
  }

  final void add(Task task) {
    synchronized (lock) {
      queue.addElement(task);
      lock.notify();
    }
  }

  // the manager lives as long as the game
  static boolean isRunning(TaskManager owner) {
    return true;
  }

  static Object getLock(TaskManager owner) {
    return owner.lock;
  }

  static Vector getQueue(TaskManager owner) {
    return owner.queue;
  }

  // onReady when a reply came (task.reply), then onDone in every case
  static void runTask(TaskManager owner, Task task, QueueWorker worker) {
    HttpConnection c = null;
    InputStream in = null;
    try {
      c = (HttpConnection) Connector.open(task.url);
      if (task.body != null) {
        c.setRequestMethod(HttpConnection.POST);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.openOutputStream();
        out.write(task.body.getBytes("UTF-8"));
        out.close();
      }
      if (c.getResponseCode() == HttpConnection.HTTP_OK) {
        in = c.openInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
          data.write(b);
        }
        task.reply = new String(data.toByteArray(), "UTF-8");
        task.listener.onReady(task);
      }
    } catch (Exception e) {
    }
    try {
      if (in != null) {
        in.close();
      }
      if (c != null) {
        c.close();
      }
    } catch (Exception e) {
    }
    try {
      task.listener.onDone(task);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
