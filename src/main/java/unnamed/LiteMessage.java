package unnamed;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Thin adapter over protobuf-javalite's GeneratedMessageLite for messages whose dynamicMethod
 * switches on an int (MethodToInvoke ordinal + 1) through {@link MethodTable#CASES}.
 */
public abstract class LiteMessage<MessageType extends LiteMessage<MessageType, BuilderType>,
        BuilderType extends LiteMessage.BaseBuilder<MessageType, BuilderType>>
        extends GeneratedMessageLite<MessageType, BuilderType> {

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        // Ordinal + 1 keeps 0 outside the cases, so the first MethodToInvoke constant is case 1.
        return dynamicMethod(method.ordinal() + 1, arg0, arg1);
    }

    protected abstract Object dynamicMethod(int method, Object arg0, Object arg1);

    /**
     * Maps (MethodToInvoke ordinal) to the case numbers of the message's switch: 1 new instance,
     * 2 new builder, 3 message info, 4 default instance, 5 parser, 6 get memoized is-initialized,
     * 7 set memoized is-initialized.
     */
    static final class MethodTable {
        /**
         * Sized from the enum in use. A constant not listed below keeps 0, which no case uses.
         */
        static final int[] CASES = new int[MethodToInvoke.values().length];

        static {
            CASES[MethodToInvoke.NEW_MUTABLE_INSTANCE.ordinal()] = 1;
            CASES[MethodToInvoke.NEW_BUILDER.ordinal()] = 2;
            CASES[MethodToInvoke.BUILD_MESSAGE_INFO.ordinal()] = 3;
            CASES[MethodToInvoke.GET_DEFAULT_INSTANCE.ordinal()] = 4;
            CASES[MethodToInvoke.GET_PARSER.ordinal()] = 5;
            CASES[MethodToInvoke.GET_MEMOIZED_IS_INITIALIZED.ordinal()] = 6;
            CASES[MethodToInvoke.SET_MEMOIZED_IS_INITIALIZED.ordinal()] = 7;
        }

        private MethodTable() {
        }
    }

    /**
     * Builder whose setters copy the message before changing it once it has been built.
     */
    public abstract static class BaseBuilder<MessageType extends LiteMessage<MessageType, BuilderType>,
            BuilderType extends BaseBuilder<MessageType, BuilderType>>
            extends GeneratedMessageLite.Builder<MessageType, BuilderType> {

        /**
         * Set by buildPartial and on every clone. Nothing here resets it.
         */
        protected boolean isBuilt;

        protected BaseBuilder(MessageType defaultInstance) {
            super(defaultInstance);
        }

        @Override
        public MessageType buildPartial() {
            MessageType result = super.buildPartial();
            isBuilt = true;
            return result;
        }

        @Override
        public BuilderType clone() {
            // The copy shares this builder's built message, so it must copy before changing it.
            BuilderType copy = super.clone();
            ((BaseBuilder<?, ?>) copy).isBuilt = true;
            return copy;
        }
    }
}
