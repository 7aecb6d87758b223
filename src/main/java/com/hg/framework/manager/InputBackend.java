package com.hg.framework.manager;

/**
 * An input backend that InputManager creates by class name.
 */
public interface InputBackend {

  void init();

  void update();

  void dispose();

}
