// Stand-in for the platform's kd.bos.algo.CustomizedInput: an Input whose rows come from the caller's iterator.
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {
    Iterator<Object[]> createIterator();

    void close();
}
