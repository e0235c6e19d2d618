package nextapp.websharing.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ring buffer read-write handler that facilitates parallel processing of incoming
 * and outgoing data streams.
 */
public class Ring {
    
    private ProgressListener progressListener;
    private volatile int inCursor = -1;
    private volatile int outCursor = 0;
    private boolean readComplete = false;
    private Object INCREMENT_LOCK = new Object();
    public int inWaits = 0;
    public int outWaits = 0;
    private IOException exception = null;
    private InputStream in;
    private OutputStream out;
    private OutputThread outputThread;
    private Buffer[] buffers;
    
    public Ring(InputStream in, OutputStream out, int bufferSize, int bufferCount) {
        super();
        this.in = in;
        this.out = out;
        this.outputThread = new OutputThread();
        buffers = new Buffer[bufferCount];
        for (int i = 0; i < buffers.length; ++i) {
            buffers[i] = new Buffer(bufferSize);
        }
    }
    
    public void process() throws IOException {
        outputThread.start();
        while (!outputThread.ready) {
            try {
                // Busy wait for thread to start.
                Thread.sleep(10);
            } catch (InterruptedException ex) { }
        }
        
        while (!readComplete) {
            // The reader stays at least one slot behind the writer: with 4 buffers and outCursor
            // 2, reading waits while inCursor is 5, so slot 5 % 4 = 1 is never refilled before it
            // has been written out.
            while (inCursor - outCursor >= buffers.length - 1) {
                if (exception != null) {
                    throw exception;
                }
                try {
                    ++inWaits;
                    Thread.sleep(10);
                } catch (InterruptedException ex) { }
            }
            
            // The increment is locked so the writer's paired reads of both cursors see a
            // consistent pair.
            synchronized (INCREMENT_LOCK) {
                ++inCursor;
            }
            
            // The slot is chosen after the cursor advances, so the writer may see the new cursor
            // before this read fills the buffer and its length.
            Buffer buffer = buffers[inCursor % buffers.length];
            buffer.length = in.read(buffer.data);
            // End of stream still occupies a slot with length -1, and the listener is also called
            // with -1.
            if (buffer.length == -1) {
                readComplete = true;
            }
            progressListener.progress(buffer.length);
        }
        
        try {
            outputThread.join();
        } catch (InterruptedException ex) { }
    }
    
    public void setProgressListener(ProgressListener l) {
        progressListener = l;
    }

    /**
     * Runs on the output thread and drains slots in cursor order until the reader has finished and
     * every filled slot is written.
     */
    private void write() throws IOException {
        int available;
        boolean readStarted;
        synchronized (INCREMENT_LOCK) {
            available = inCursor - outCursor;
            readStarted = inCursor > -1 ? true : false;
        }
        
        while (true) {
            // Zero or less means no filled slot is ready; before any read starts the difference is
            // -1, so that case only waits.
            if (available <= 0) {
                // The loop ends only once the reader has set readComplete and no slot is pending.
                if (readComplete) {
                    return;
                }
                if (readStarted && available != 0) {
                    throw new IOException("Output cursor advanced beyond input cursor, should never occur: In=" + inCursor + ", Out=" + outCursor);
                }

                ++outWaits;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) { }

                synchronized (INCREMENT_LOCK) {
                    available = inCursor - outCursor;
                    readStarted = inCursor > -1 ? true : false;
                }

                continue;
            }
            // A slot whose length is -1 from the end-of-stream read reaches this write call like
            // any other slot.
            Buffer buffer = buffers[outCursor % buffers.length];
            out.write(buffer.data, 0, buffer.length);
            
            // Advancing outCursor releases the slot to the reader, so it happens only after the
            // write returns.
            synchronized (INCREMENT_LOCK) {
                ++outCursor;
                available = inCursor - outCursor;
                readStarted = inCursor > -1 ? true : false;
            }
        }
    }
    
    public class Buffer {
        
        public int length = 0;
        public byte[] data;
        
        public Buffer(int size) {
            super();
            data = new byte[size];
        }
    }
    
    public interface ProgressListener {
        
        public void progress(int count);
    }
    
    private class OutputThread extends Thread {
        
        private boolean ready = false;
        
        @Override
        public void run() {
            try {
                // Set before write() starts, so process() waits until this thread is running.
                ready = true;
                write();
            } catch (IOException ex) {
                // Stored for the reader, which rethrows it only while it is waiting for a free
                // slot.
                Ring.this.exception = ex;
            }
        }
    }
}
