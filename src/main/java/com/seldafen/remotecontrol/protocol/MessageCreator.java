/*
 * Builds little-endian binary protocol messages in one reusable buffer. Each message begins with
 * int fields for type, total size, session and sub type. Each builder rewrites the buffer from
 * position 0 and returns that same buffer, which replaces any message built before. The returned
 * buffer is not flipped, so its position marks the end of the data written.
 */
package com.seldafen.remotecontrol.protocol;

import com.seldafen.utils.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageCreator {
    private ByteBuffer byteBuffer;
    /**
     * Written into every header. It is 0 until setSession is called.
     */
    private int session;

    public MessageCreator(int bufferSize) {
        byteBuffer = ByteBuffer.allocate(bufferSize);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public final ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    private void fillMessageHeader(int messageType, int messageSize) {
        ((Buffer) byteBuffer).clear();
        byteBuffer.putInt(messageType);
        byteBuffer.putInt(messageSize);
        byteBuffer.putInt(session);
    }

    private void fillMessageHeaderIncludingSubType(int messageType, int messageSize, int subTypeId) {
        fillMessageHeader(messageType, messageSize);
        byteBuffer.putInt(subTypeId);
    }

    public final void setSession(int session) {
        this.session = session;
    }

    public final ByteBuffer getServerDetectionData() {
        // Authentication message (type 4), 16 bytes, detection sub type
        fillMessageHeaderIncludingSubType(4, 16, 1);

        return byteBuffer;
    }

    public final ByteBuffer getServerAuthenticateData(String password) {
        // Authentication message (type 4), header plus 16-byte MD5 of the password
        fillMessageHeaderIncludingSubType(4, 32, 0);

        byteBuffer.put(Utils.getMD5Sum(password));

        return byteBuffer;
    }

    public final ByteBuffer getSendTextData(String sentence) {
        ByteBuffer byteBufferToSend = null;
        // A character count, which can differ from the byte count below. For example, "é" is 1
        // char but 2 bytes when the default charset is UTF-8.
        int textLength = sentence.length();

        // An empty sentence returns null and leaves the buffer untouched.
        if (textLength != 0) {
            byte[] textByte = sentence.getBytes();
            // 24-byte header: type, size, session, sub type, char count, byte count
            int totalLength = 24 + textByte.length;

            fillMessageHeaderIncludingSubType(7, totalLength, 0);

            byteBuffer.putInt(textLength);
            byteBuffer.putInt(textByte.length);
            byteBuffer.put(textByte);
            byteBufferToSend = byteBuffer;
        }

        return byteBufferToSend;
    }
}
