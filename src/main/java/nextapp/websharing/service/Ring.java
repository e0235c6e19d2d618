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
    private volatile boolean readComplete = false;
    private Object INCREMENT_LOCK = new Object();
    public int inWaits = 0;
    public int outWaits = 0;
    private volatile IOException exception = null;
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
            
            // The slot is chosen after the cursor advances. The writer only writes slots below
            // inCursor, so it waits until this read has filled the buffer and its length.
            Buffer buffer = buffers[inCursor % buffers.length];
            try {
                buffer.length = in.read(buffer.data);
            } catch (IOException ex) {
                // Lets the writer finish the slots already read and end.
                readComplete = true;
                throw ex;
            }
            // End of stream still occupies a slot with length -1, which is never written, and the
            // listener is also called with -1.
            if (buffer.length == -1) {
                readComplete = true;
            }
            progressListener.progress(buffer.length);
        }
        
        try {
            outputThread.join();
        } catch (InterruptedException ex) { }
        // A write that failed after the last read is reported here.
        if (exception != null) {
            throw exception;
        }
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
            readStarted = inCursor > -1;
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
                    readStarted = inCursor > -1;
                }

                continue;
            }
            // Only slots below inCursor are written, so the slot of the end-of-stream read, whose
            // length is -1, never reaches this write call.
            Buffer buffer = buffers[outCursor % buffers.length];
            out.write(buffer.data, 0, buffer.length);
            
            // Advancing outCursor releases the slot to the reader, so it happens only after the
            // write returns.
            synchronized (INCREMENT_LOCK) {
                ++outCursor;
                available = inCursor - outCursor;
                readStarted = inCursor > -1;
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
        
        private volatile boolean ready = false;
        
        @Override
        public void run() {
            try {
                // Set before write() starts, so process() waits until this thread is running.
                ready = true;
                write();
            } catch (IOException ex) {
                // Stored for the reader, which rethrows it while it is waiting for a free slot or
                // once the output thread has ended.
                Ring.this.exception = ex;
            }
        }
    }
}
