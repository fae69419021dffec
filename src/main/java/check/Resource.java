/*
 * Pairs a value with its cleanup action, so try-with-resources runs that action on the value at
 * close.
 */
package check;

import java.util.function.Consumer;

public record Resource<T>(T get, Consumer<T> closeFun) implements AutoCloseable {

    public static <T> Resource<T> of(T t, Consumer<T> closeFun) {
        return new Resource<>(t, closeFun);
    }

    @Override
    public void close() throws Exception {
        closeFun.accept(get);
    }
}
