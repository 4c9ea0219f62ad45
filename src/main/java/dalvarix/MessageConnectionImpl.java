/*
 * Simulates a wireless messaging connection that creates and sizes messages but never really
 * transmits or receives them. newMessage builds a text or binary message addressed to the
 * connection URL. numberOfSegments estimates how many SMS parts a message needs, and send only
 * logs and waits 500 ms. receive always fails, and close does nothing.
 */
package dalvarix;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class MessageConnectionImpl implements MessageConnection {
    private final String connectionUrl;
    private MessageListener listener;
    private static final long TIMER_LENGTH = 500L;

    public MessageConnectionImpl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
        this.listener = null;
    }

    public Message newMessage(String type) {
        // Only "text" and "binary" are known; any other type, null included, yields null, which
        // the two-argument form also returns.
        if ("text".equals(type)) {
            return new TextMessageImpl(this.connectionUrl, null);
        } else if ("binary".equals(type)) {
            return new BinaryMessageImpl(this.connectionUrl, null);
        }

        return null;
    }

    public Message newMessage(String type, String address) {
        Message m = newMessage(type);
        if (m != null) {
            m.setAddress(address);
        }
        return m;
    }

    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("不支持接收短信");
    }

    public void setMessageListener(MessageListener l) throws IOException {
        this.listener = l;
    }

    // 短信分段数: 文本每段 160 个 ASCII 字符或 70 个其他字符, 二进制每段 140 字节
    public int numberOfSegments(Message msg) {
        int size;
        int segment;
        // Any message that is not a TextMessage is cast to BinaryMessage.
        if (msg instanceof TextMessage) {
            String text = ((TextMessage) msg).getPayloadText();
            size = text == null ? 0 : text.length();
            segment = 160;
            for (int i = 0; i < size; i++) {
                if (text.charAt(i) > 127) {
                    segment = 70;
                }
            }
        } else {
            byte[] data = ((BinaryMessage) msg).getPayloadData();
            size = data == null ? 0 : data.length;
            segment = 140;
        }
        // A payload that fits one part, empty or null included, counts as one segment with no
        // header room taken.
        if (size <= segment) {
            return 1;
        }
        // 长短信每段让出分段头
        segment -= segment == 160 ? 7 : segment == 70 ? 3 : 6;
        // 200 ASCII characters give 153 per part and (200+152)/153 = 2 parts; 300 bytes give 134
        // per part and (300+133)/134 = 3.
        return (size + segment - 1) / segment;
    }

    public void send(Message m) throws IOException, InterruptedIOException {
        if (m == null) {
            throw new IllegalArgumentException("parameter can not be null");
        }

        System.out.println("开始发送短信,请等待500毫秒...");
        // Nothing is sent; an interrupt during the wait is swallowed, so send still returns
        // normally.
        try {
            Thread.sleep(TIMER_LENGTH);
        } catch (InterruptedException e) {
        }
        System.out.println("发送完毕，请查看模拟器所显示的结果");
    }

    public void close() throws IOException {
        // 不需要实现
    }
}
