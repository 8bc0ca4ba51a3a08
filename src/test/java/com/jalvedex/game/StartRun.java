/*
 * Runs the real start as a single test. GameServer serves stubs/server on the port of BASE_URL
 * after EngineManager.init, then the launcher is created. It waits for whichever comes first, a
 * start request or a dialog, and prints either the dialog's failure message or the started class
 * and the script the engine received, with its length and md5. The server is always stopped in
 * finally.
 */
package com.jalvedex.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.server.GameServer;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (see README): the stand-in game server on the port of game.config's base_url, serving
 * stubs/server, then the launcher, and what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EngineManager.init(app);
    URL base = EngineConfig.BASE_URL;
    // stubs/server is served directly rather than as a copy, on the port already in BASE_URL
    // instead of one the system picks.
    GameServer server = new GameServer(new File("stubs/server"), base.getPort());
    try {
      System.out.println("Game server stand-in on " + base + "; starting the launcher");
      Robolectric.buildActivity(LauncherActivity.class).create();
      Intent[] started = new Intent[1];
      // getNextStartedActivity consumes the intent, so it is kept in started both for the failure
      // check and for building the game.
      EngineTestCase.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
          || ShadowAlertDialog.getLatestAlertDialog() != null);
      if (started[0] == null) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("The update failed: " + shadowOf(dialog).getMessage());
        return;
      }
      CanvasActivity game = Robolectric.buildActivity(CanvasActivity.class, started[0]).create().get();
      byte[] script = game.engine.script;
      System.out.println("Started " + started[0].getComponent().getClassName() + "; its engine holds the script ("
          + script.length + " bytes, md5 " + IOUtils.md5(script) + "):");
      System.out.println(LangUtils.utf8_decode(script));
    } finally {
      server.stop();
    }
  }
}
