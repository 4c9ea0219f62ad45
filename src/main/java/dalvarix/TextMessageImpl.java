/*
 * Holds a text message as an address, its text and its creation time in milliseconds. The setters
 * replace the stored values, and getTimestamp builds a new Date from the saved time on each call.
 */
package dalvarix;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public  class  TextMessageImpl implements TextMessage {
    protected String url;
    protected String data;
    protected long timeStamp;
   
    public TextMessageImpl(String url, String data) {
        this.data = data;
        this.url = url;
        this.timeStamp = System.currentTimeMillis();
    }
    
    public String getPayloadText() {
        return this.data;
    }
    
    public void setPayloadText(String text) {
        this.data = text;
    }
    
    public String getAddress() {
        return this.url;
    }
    
    public void setAddress(String addr) {
        this.url = addr;
    }
    
    public Date getTimestamp() {
        return new Date(this.timeStamp);
    }
}
