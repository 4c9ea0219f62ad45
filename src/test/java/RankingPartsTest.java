/*
 * Checks the ranking's XmlParser and TaskManager without the emulator. The parser test covers
 * double- and single-quoted attributes, non-ASCII values and a missing attribute giving null. It
 * also parses a reply cut off inside a comment opener. The queue test sends a type 1 task to a
 * closed local port and waits on the listener's buffer for onDone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RankingPartsTest {

  @Test
  public void parserReadsAReplysTagsAndAttributes() {
    XmlParser p = new XmlParser();
    p.parse("<tml><r code=\"0\" text=\"上传成功\"/>\n<i name=\"张三\" score='120'/><i name=\"b\" score=\"7\"/></tml>");
    // Tags 0 to 2 are r and the two i tags, so the enclosing tml tag is not among the three
    // counted.
    assertEquals(3, p.getTagCount());
    assertEquals("r", p.getTag(0).name);
    assertEquals("0", p.getTag(0).getValue("code"));
    assertEquals("上传成功", p.getTag(0).getValue("text"));
    assertEquals("张三", p.getTag(1).getValue("name"));
    assertEquals("120", p.getTag(1).getValue("score"));
    assertEquals("b", p.getTag(2).getValue("name"));
    assertNull(p.getTag(2).getValue("text"));
    // a reply cut off inside a comment opener
    p = new XmlParser();
    p.parse("<tml><r code=\"0\"/><!-");
    assertEquals("0", p.getTag(0).getValue("code"));
  }

  @Test
  public void queueRunsATypeOneTaskAndReports() throws Exception {
    final StringBuffer seen = new StringBuffer();
    TaskListener l = new TaskListener() {
      public void onReady(Task t) {
        seen.append("ready ");
      }

      public void onDone(Task t) {
        synchronized (seen) {
          seen.append("done " + t.getType());
          seen.notify();
        }
      }
    };
    TaskManager m = new TaskManager();
    // Taking seen's lock before add means onDone, which needs the same lock, can't call notify
    // before wait has started. If nothing arrives within 10 s, wait returns and the assertion
    // fails.
    synchronized (seen) {
      // nothing listens there: no reply, so no onReady, but onDone
      m.add(new Task(1, "http://127.0.0.1:1/rank", null, l));
      seen.wait(10000);
    }
    assertEquals("done 1", seen.toString());
  }
}
