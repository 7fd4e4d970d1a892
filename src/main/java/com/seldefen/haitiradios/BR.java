package com.seldefen.haitiradios;

/**
 * Ids of the binding variables, as the bindings' setVariable reads them. model, radio and track
 * keep the numbers their setters pass to notifyPropertyChanged.
 */
public class BR {
  public static final int _all = 0;

  public static final int model = 1;

  public static final int radio = 2;

  public static final int track = 3;

  public static final int presenter = 4;

  public static final int selection = 5;

  public static final int viewModel = 6;
}
