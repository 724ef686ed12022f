package unnamed;

import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class SampleMetrics extends LiteMessage<SampleMetrics, SampleMetrics.Builder> implements MessageLiteOrBuilder {
    private static final SampleMetrics DEFAULT_INSTANCE;
    private int sampleRate_;
    private long timestampMicros_;
    private int bitField;
    private static volatile Parser<SampleMetrics> PARSER;


    private final void setTimestampMicros(long timestamp) {
        this.bitField |= 2;
        this.timestampMicros_ = timestamp;
    }

    private final void setSampleRate(int sampleRate){
        this.bitField |= 1;
        this.sampleRate_ = sampleRate;
    }

    private SampleMetrics() {
    }

    public final int getSampleRate() {
        return this.sampleRate_;
    }

    public final boolean hasTimestampMicros() {
        return (this.bitField & 2) != 0;
    }

    public final long getTimestampMicros() {
        return this.timestampMicros_;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public final boolean hasSampleRate() {
        return ((this.bitField & 1) != 0);
    }


    public static final class Builder extends LiteMessage.BaseBuilder<SampleMetrics, Builder>
            implements MessageLiteOrBuilder {
        private Builder() {
            super(SampleMetrics.DEFAULT_INSTANCE);
        }

        public final Builder setSampleRate(int sampleRate) {
            if (this.isBuilt) {
                this.copyOnWriteInternal();
                this.isBuilt = false;
            }
            this.instance.setSampleRate(sampleRate);
            return this;
        }

        public final Builder setTimestampMicros(long microsSinceEpoch) {
            if (this.isBuilt) {
                this.copyOnWriteInternal();
                this.isBuilt = false;
            }
            this.instance.setTimestampMicros(microsSinceEpoch);
            return this;
        }
    }


    @Override
    protected final Object dynamicMethod(int method, Object arg0, Object arg1) {
        switch (MethodTable.CASES[method - 1]) {
            case 1:
                return new SampleMetrics();
            case 2:
                return new Builder();
            case 3:
                Object[] objects = new Object[]{"bitField", "sampleRate_", "timestampMicros_"};
                return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u1004\u0000\u0002\u1002\u0001", objects);
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                Parser<SampleMetrics> parser = PARSER;
                if (parser == null) {
                    synchronized (SampleMetrics.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<SampleMetrics>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }

    }

    static {
        DEFAULT_INSTANCE = new SampleMetrics();
        LiteMessage.registerDefaultInstance(SampleMetrics.class, DEFAULT_INSTANCE);
    }

}
