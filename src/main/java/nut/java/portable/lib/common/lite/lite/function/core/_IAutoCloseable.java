package nut.java.portable.lib.common.lite.lite.function.core;

/**
 * Closes without a checked exception.
 */
public interface _IAutoCloseable extends AutoCloseable {

    @Override
    void close();

}
