/*
 * Holds a binary message as an address, a payload array and its creation time in milliseconds.
 * Setters and getters store and return the same references, and getTimestamp builds a new Date on
 * each call.
 */
package dalvarix;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

final class BinaryMessageImpl implements BinaryMessage {
    protected String address;
    protected byte[] payloadData;
    protected long timestamp;

    protected BinaryMessageImpl(String address, byte[] payloadData) {
        this.payloadData = payloadData;
        this.address = address;
        this.timestamp = System.currentTimeMillis();
    }

    public final byte[] getPayloadData() {
        return this.payloadData;
    }

    public final void setPayloadData(byte[] payload) {
        this.payloadData = payload;
    }

    public final String getAddress() {
        return this.address;
    }

    public final void setAddress(String addr) {
        this.address = addr;
    }

    public final Date getTimestamp() {
        return new Date(this.timestamp);
    }
}
