package com.hg.framework.manager;

/**
 * A more-games backend that MoreGamesManager creates by class name.
 */
public interface MoreGamesBackend {

  void init();

  void dispose();

  void displayMoreGames();

}
