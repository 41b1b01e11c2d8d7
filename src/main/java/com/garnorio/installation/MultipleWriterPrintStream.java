package com.garnorio.installation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream for several threads writing at once: each thread's output is buffered up to the
 * line end and written to the wrapped stream as a whole line under one lock, so lines of
 * different threads never mix. flush() writes the calling thread's unfinished line. The wrapped
 * stream is never closed.
 */
public class MultipleWriterPrintStream extends PrintStream {

    public MultipleWriterPrintStream(OutputStream out) {
        super(new LineBuffer(out));
    }

    private static class LineBuffer extends OutputStream {
        private final OutputStream _target;
        private final ThreadLocal<ByteArrayOutputStream> _line =
                ThreadLocal.withInitial(ByteArrayOutputStream::new);

        LineBuffer(OutputStream target) {
            _target = target;
        }

        @Override
        public void write(int b) throws IOException {
            ByteArrayOutputStream line = _line.get();
            line.write(b);
            if (b == '\n') {
                writeLine(line);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (int i = off; i < off + len; i++) {
                write(b[i]);
            }
        }

        @Override
        public void flush() throws IOException {
            writeLine(_line.get());
        }

        @Override
        public void close() throws IOException {
            flush();
        }

        private void writeLine(ByteArrayOutputStream line) throws IOException {
            if (line.size() > 0) {
                synchronized (_target) {
                    line.writeTo(_target);
                    _target.flush();
                }
                line.reset();
            }
        }
    }
}
