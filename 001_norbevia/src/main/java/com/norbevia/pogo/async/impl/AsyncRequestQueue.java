/*
 * First-in, first-out list of AsyncContextImpl requests; dequeue returns null rather than throwing
 * when empty, and no method is synchronized.
 */
package com.norbevia.pogo.async.impl;

import java.util.LinkedList;

public class AsyncRequestQueue
{
  private LinkedList<AsyncContextImpl> queue = new LinkedList<AsyncContextImpl>();

  AsyncContextImpl dequeue()
  {
    return isEmpty() ? null : queue.removeFirst();
  }

  void enqueue( AsyncContextImpl asyncReq )
  {
    queue.addLast( asyncReq );
  }

  boolean isEmpty()
  {
    return queue.isEmpty();
  }

  public long size()
  {
    return queue.size();
  }

}
