/*
 * Describes one debug event through a builder: each Builder setter stores one field and returns
 * the builder, and build copies the fields into an immutable DebugArg. toString renders only the
 * fields that were set, so the same class serves reconnect, sync or auth reports with different
 * details.
 */
package im.sum.debuger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A debug event: what happened, where, and the server reply or exception involved.
 */
public class DebugArg {

    private final DebugType type;
    private final String additional;
    /**
     * Zero means no line was given, and toString then leaves it out.
     */
    private final int line;
    /**
     * Either a Class or any object from the reporting code; only its class name is printed.
     */
    private final Object sources;
    private final Exception exception;
    private final String response;

    private DebugArg(Builder builder) {
        type = builder.type;
        additional = builder.additional;
        line = builder.line;
        sources = builder.sources;
        exception = builder.exception;
        response = builder.response;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("DebugArg{type=").append(type);
        // A Class is printed by its own name and anything else by the name of its class, so
        // sources(String.class) and sources("x") both print java.lang.String.
        if (sources != null) text.append(", sources=").append(sources instanceof Class ? ((Class<?>) sources).getName() : sources.getClass().getName());
        if (line != 0) text.append(", line=").append(line);
        if (additional != null) text.append(", additional=").append(additional);
        if (response != null) text.append(", response=").append(response);
        if (exception != null) {
            StringWriter trace = new StringWriter();
            // The full stack trace goes into the text, not just the message.
            exception.printStackTrace(new PrintWriter(trace));
            text.append(", exception=").append(trace);
        }
        return text.append('}').toString();
    }

    public static class Builder {
        private DebugType type;
        private String additional;
        private int line;
        private Object sources;
        private Exception exception;
        private String response;

        public Builder type(DebugType type) {
            this.type = type;
            return this;
        }

        public Builder additional(String additional) {
            this.additional = additional;
            return this;
        }

        public Builder line(int line) {
            this.line = line;
            return this;
        }

        public Builder sources(Object sources) {
            this.sources = sources;
            return this;
        }

        public Builder exception(Exception exception) {
            this.exception = exception;
            return this;
        }

        public Builder response(String response) {
            this.response = response;
            return this;
        }

        /**
         * Fields never set stay null or zero; an unset type then prints as null.
         */
        public DebugArg build() {
            return new DebugArg(this);
        }
    }
}
