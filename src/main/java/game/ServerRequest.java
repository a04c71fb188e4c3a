/*
 * Performs one server request as a Runnable and leaves the outcome in status and responseData. run
 * picks an op code by requestType, fetchResponse sends the body through sendRequest and splits the
 * reply into a status byte and a payload, and failures end as status 6 with a one-byte error
 * payload. Submission requests also handle play statistics kept in static fields and a stored
 * record: they are marked pending before sending and reset after an accepted reply.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import z.playw.alexa.GameMIDlet;

public final class ServerRequest implements Runnable {
    public static byte clientType = 1;
    public static byte busy = 0;
    public static byte successCount = 0;
    private static long playSeconds = 0;
    private static int totalKills = 0;
    private static int totalItems = 0;
    private static int totalLevels = 0;
    private int requestType = 0;
    /**
     * Error byte put in responseData when fetchResponse fails; run sets it per type.
     */
    private byte resultCode = 0;
    /**
     * Starts at 6, the same value used for failures, until a reply is parsed.
     */
    public int status = 6;
    public ByteArrayInputStream responseData;
    public ByteArrayOutputStream requestBody;
    public long responseLength;
    /**
     * Shared by all requests and cleared at the start of each send; traceLog collects reply bytes
     * as numbers and traceText collects them as characters.
     */
    public static StringBuffer traceLog = new StringBuffer();
     public static StringBuffer traceText = new StringBuffer();
    public HttpConnection connection = null;

    public ServerRequest(int requestType, ByteArrayOutputStream body) {
        this.requestType = requestType;
        this.requestBody = body;
    }

    public final void run() {
        // Each known type fixes the error byte reported on exception and the op code sent; other
        // types do nothing.
        switch (this.requestType) {
            case 0:
                this.resultCode = -3;
                this.fetchResponse((short)134);
                break;
            case 2:
                this.resultCode = -2;
                this.fetchResponse((short)1);
                break;
            case 3:
                this.resultCode = -1;
                this.fetchResponse((short)3);
        }
    }

    private void fetchResponse(short opCode) {
        try {
            switch (this.requestType) {
                case 0:
                    // Marks the statistics as pending and saves that before the network call, so
                    // the stored flag stays 1 unless a reply with status 0 arrives.
                    busy = 1;
                    saveStats();
            }

            DataInputStream input = this.sendRequest(opCode, this.requestBody);
            // The length includes the status byte, so the payload is totalLength - 1 bytes; the
            // reply {0,0,0,2,6,code} reads as length 2, status 6 and payload [code].
            int totalLength = input.readInt();
            this.status = input.read();
            if (this.status == 0) {
                switch (this.requestType) {
                    case 0:
                        busy = 0;
                        successCount++;
                        // successCount is a byte; when the increment wraps to 0 it is set to 1, so
                        // this path never leaves it at 0.
                        if (successCount == 0) {
                            successCount = 1;
                        }

                        // After an accepted submission the totals are zeroed and saved together
                        // with busy 0.
                        resetStats();
                        saveStats();
                }
            }

            if (totalLength - 1 > 0) {
                // A payload longer than what the stream still holds is handled as a failure by the
                // catch below.
                if (totalLength - 1 > input.available()) {
                    throw new IOException("Invalid response length");
                }
                byte[] data = new byte[totalLength - 1];

                for (int i = 0; i < data.length; i++) {
                    data[i] = input.readByte();
                }

                this.responseData = new ByteArrayInputStream(data);
            }

            input.close();
        } catch (Exception e) {
            // Any failure leaves status 6 and a one-byte payload holding the resultCode chosen in
            // run.
            this.status = 6;
            byte[] errorData = new byte[]{this.resultCode};
            this.responseData = new ByteArrayInputStream(errorData);
        }
    }

    private DataInputStream sendRequest(int opCode, ByteArrayOutputStream body) {
        traceLog.delete(0, traceLog.length());
        traceText.delete(0, traceText.length());
          traceText.append("TXT: ");
        InputStream responseStream = null;
        DataOutputStream output = null;
        byte[] data = body.toByteArray();

        try {
            // The third argument asks the connection to throw timeout exceptions.
            this.connection = (HttpConnection) Connector.open(GameMIDlet.serverUrl, Connector.READ_WRITE, true);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            int headerSize = 6 + GameMIDlet.gameCode.length() + 1 + GameMIDlet.gameVersion.length() + 1 + GameMIDlet.deviceName.length() + 8;
            int payloadSize = headerSize + data.length;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            output = new DataOutputStream(buffer);
            // Inner message: total size, op code, two zero bytes, client type, three encoded
            // strings, session id, then the body; the whole block then goes through
            // GameMIDlet.encode.
            output.writeInt(payloadSize);
            output.writeShort(opCode);
            output.writeByte(0);
            output.writeByte(0);
            output.writeByte(clientType);
            output.write(GameMIDlet.encodeString(GameMIDlet.gameCode));
            output.write(GameMIDlet.encodeString(GameMIDlet.gameVersion));
            output.write(GameMIDlet.encodeString(GameMIDlet.deviceName));
            output.writeLong(GameMIDlet.sessionId);
            output.write(data);
            byte[] encoded = GameMIDlet.encode(buffer.toByteArray());
            // Matches the wrapper written below exactly: three marker bytes, a four-byte length
            // and the encoded block.
            int contentLength = 3 + 4 + encoded.length;
            this.connection.setRequestProperty("Content-length", String.valueOf(contentLength));
            ByteArrayOutputStream wrapperBuffer = new ByteArrayOutputStream();
            output = new DataOutputStream(wrapperBuffer);
            output.writeByte(5);
            output.writeByte(5);
            output.writeByte(5);
            output.writeInt(encoded.length);
            output.write(encoded);
            OutputStream urlOutput = ((OutputConnection) this.connection).openDataOutputStream();
             byte[] request = wrapperBuffer.toByteArray();
              urlOutput.write(request, 0, request.length);
            output.close();
            wrapperBuffer.close();
            body.close();
            urlOutput.flush();
            urlOutput.close();
            int responseCode = this.connection.getResponseCode();
            if (responseCode == HttpConnection.HTTP_OK) {
                this.responseLength = -1L;
                responseStream = ((InputConnection) this.connection).openInputStream();

                DataInputStream inputData = new DataInputStream(responseStream);

                // the payload length follows three consecutive 5 bytes
                int markerCount = 0;
                // Scans for three 5 bytes in a row; any other byte resets the count, and the int
                // read right after the third 5 is the payload length. End of stream stops the scan
                // with the length still -1.
                while (markerCount != 3) {
                    int marker = responseStream.read();

                    if (marker == -1) {
                        break;
                    }

                    traceLog.append(marker);
                    traceLog.append(" ");
                      traceText.append(Character.toUpperCase((char) marker));

                    if (marker == 5) {
                        markerCount++;

                        if (markerCount == 3) {
                            this.responseLength = inputData.readInt();
                        }
                    } else {
                        markerCount = 0;
                    }
                }

                traceLog.append(new StringBuffer().append("-LEN ").append(this.responseLength).append(" ").toString());
                // Without the marker, the remaining bytes are returned as they are, without
                // decoding.
                if (this.responseLength == -1L) {
                    traceLog.append("PWHEADER NOT FOUND");
                    ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
                    markerCount = 0;
                    int marker;

                    while ((marker = responseStream.read()) != -1) {
                        errBuffer.write(marker);
                        traceLog.append(marker);
                        traceLog.append(" ");
                          traceText.append(Character.toUpperCase((char) marker));
                    }

                    inputData.close();
                    responseStream.close();
                    ByteArrayInputStream errInput = new ByteArrayInputStream(errBuffer.toByteArray());
                    return new DataInputStream(errInput);
                } else {
                    if (this.responseLength < 0L) {
                        throw new IOException("Invalid payload length");
                    }

                    ByteArrayOutputStream payload = new ByteArrayOutputStream();

                    // Reads exactly responseLength bytes one at a time; an early end of stream is
                    // a failure.
                    for (long i = 0; i < this.responseLength; i++) {
                        int value = responseStream.read();
                        if (value == -1) {
                            throw new IOException("Truncated payload");
                        }
                        byte b = (byte) value;
                        payload.write(b);
                        traceLog.append(b);
                        traceLog.append(" ");
                          traceText.append(Character.toUpperCase((char) b));
                    }

                    data = payload.toByteArray();
                    // The decoded bytes become the reply that fetchResponse parses, and
                    // responseLength is updated to their count.
                    data = GameMIDlet.decode(data);
                    this.responseLength = data.length;
                    ByteArrayInputStream input = new ByteArrayInputStream(data);
                    inputData.close();
                    responseStream.close();
                    return new DataInputStream(input);
                }
            } else {
                try {
                    output.close();
                    this.connection.close();
                } catch (Exception e) {
                    this.status = 6;
                }

                traceLog.append(new StringBuffer().append("").append(responseCode).toString());
                // A non-OK HTTP code becomes a synthetic reply with error byte -6; exceptions
                // below give -5.
                return this.errorStream((byte) -6);
            }
        } catch (Exception e) {
            try {
                output.close();
                this.connection.close();
            } catch (IOException e1) {
                this.status = 6;
            }

            return this.errorStream((byte) -5);
        }
    }

    private DataInputStream errorStream(byte errorCode) {
        byte[] errorData = new byte[]{0, 0, 0, 2, 6, errorCode};
        this.responseData = new ByteArrayInputStream(errorData);
        return new DataInputStream(this.responseData);
    }

    /**
     * Reloads the stored totals first so additions go onto the saved values, then saves. The first
     * argument is divided by 1000 with the remainder dropped: 2500 adds 2.
     */
    public static void addStats(long newPlaySeconds, int kills, int items, int levels) {
        loadStats();
        playSeconds += newPlaySeconds / 1000L;
        totalKills += kills;
        totalItems += items;
        totalLevels += levels;
        saveStats();
    }

    private static void resetStats() {
        playSeconds = 0L;
        totalKills = 0;
        totalItems = 0;
        totalLevels = 0;
    }

    /**
     * Field order must match loadStats: two bytes, a long and three ints, 22 bytes in all.
     */
    public static void writeStats(DataOutputStream output) throws IOException {
        output.writeByte(busy);
        output.writeByte(successCount);
        output.writeLong(playSeconds);
        output.writeInt(totalKills);
        output.writeInt(totalItems);
        output.writeInt(totalLevels);
    }

    private static void saveStats() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            writeStats(output);
            GameMIDlet.saveRecord("hmgamevalues", buffer);
            output.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing record or any read failure resets everything to zero and writes that default
     * record back.
     */
    public static void loadStats() {
        try {
            DataInputStream input = GameMIDlet.loadRecord("hmgamevalues");
            if (input != null) {
                busy = input.readByte();
                successCount = input.readByte();
                playSeconds = input.readLong();
                totalKills = input.readInt();
                totalItems = input.readInt();
                totalLevels = input.readInt();
            } else {
                busy = 0;
                successCount = 0;
                resetStats();
                saveStats();
            }
        } catch (Exception e) {
            busy = 0;
            successCount = 0;
            resetStats();
            saveStats();
        }
    }
}
