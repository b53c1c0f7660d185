/*
 * Holds one service reference that a same-process client reaches by casting the returned binder
 * and calling getService.
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.os.Binder;

/**
 * The binder a bound service returns: it hands the service itself to the client that binds.
 */
public class ServiceBinder<T> extends Binder {

  private final T service;

  public ServiceBinder(T service)
  {
    this.service = service;
  }

  public T getService()
  {
    return service;
  }
}
