// Stand-in for the Datecs printer API, which no registry serves: the printer link, always in raw (non-protocol) mode.
package com.datecs.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolAdapter {
    public interface ChannelListener {
        void onReadEncryptedCard();

        void onReadCard();

        void onReadBarcode();

        void onPaperReady(boolean state);

        void onOverHeated(boolean state);

        void onLowBattery(boolean state);
    }

    /**
     * Only used in protocol mode, which this stand-in never reports.
     */
    public class Channel {
        public InputStream getInputStream() {
            return inputStream;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }

        public void setListener(ChannelListener listener) {
        }

        public void pullEvent() throws IOException {
        }
    }

    private final InputStream inputStream;
    private final OutputStream outputStream;

    public ProtocolAdapter(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public boolean isProtocolEnabled() {
        return false;
    }

    /**
     * Ignores the channel number: each Channel just returns the raw streams and raises no events,
     * unlike the Datecs adapter, whose channels run over its protocol.
     */
    public Channel getChannel(int channel) {
        return new Channel();
    }

    public InputStream getRawInputStream() {
        return inputStream;
    }

    public OutputStream getRawOutputStream() {
        return outputStream;
    }

    public void release() {
    }
}
