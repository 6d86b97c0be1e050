/*
 * Stand-in for the signature data set library (not served by any registry): a small replacement
 * written for this project from its callers.
 */
package com.solridex.signatures;

import com.solridex.signatures.dataitems.DataItem;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Read-only list iterator over a fixed number of items; a subclass supplies item i.
 */
public abstract class DataItemListIterator<T extends DataItem> implements ListIterator<T> {
  private final int size;
  private int cursor;

  protected DataItemListIterator(int size) {
    this.size = size;
  }

  protected abstract T getItem(int index) throws DataSetException;

  private T item(int index) {
    if (index < 0 || index >= size) {
      throw new NoSuchElementException();
    }
    try {
      return getItem(index);
    } catch (DataSetException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public boolean hasNext() {
    return cursor < size;
  }

  public T next() {
    T t = item(cursor);
    cursor++;
    return t;
  }

  public boolean hasPrevious() {
    return cursor > 0;
  }

  public T previous() {
    T t = item(cursor - 1);
    cursor--;
    return t;
  }

  public int nextIndex() {
    return cursor;
  }

  public int previousIndex() {
    return cursor - 1;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  public void set(T t) {
    throw new UnsupportedOperationException();
  }

  public void add(T t) {
    throw new UnsupportedOperationException();
  }
}
