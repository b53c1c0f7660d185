/*
 * Builds a Host and splits the am system property into commands. For each non-empty command, it
 * turns the words into an Intent with parse, runs it to completion with start, and prints only the
 * broadcasts recorded since that command began.
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, with Robolectric as the Android host: takes intents written as for
 * `am startservice` (-n, -a, --es, --ez, --ei, --el; an --ei value may name a resource as
 * {@literal @}array/NAME) from the system property am, several separated by " ; ", starts them in
 * turn and prints each broadcast with its extras. Run it with mvn test -Dtest=Launch -Dam='...'.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void launch() throws Exception
  {
    Host host = new Host();
    // With no property, the default "" yields one empty command, which is skipped.
    for (String command : System.getProperty("am", "").split(" ; ")) {
      if (command.trim().isEmpty()) { continue; }
      // seen marks where this command's broadcasts begin in the shared list.
      int seen = host.broadcasts.size();
      host.start(parse(host.app, command.trim().split("\\s+")));
      for (Intent broadcast : host.broadcasts.subList(seen, host.broadcasts.size())) {
        StringBuilder line = new StringBuilder(broadcast.getAction());
        if (broadcast.getExtras() != null) {
          for (String key : broadcast.getExtras().keySet()) {
            line.append("\n    ").append(key).append('=').append(broadcast.getExtras().get(key));
          }
        }
        System.out.println(line);
      }
    }
  }

  static Intent parse(Context context, String[] args)
  {
    Intent intent = new Intent();
    for (int i = 0; i < args.length; i++) {
      String option = args[i];
      if (option.equals("-n")) {
        // Each option consumes its value with ++i, so an option given without one runs past args
        // and throws.
        String component = args[++i];
        int slash = component.indexOf('/');
        // "-n .AudioService" has no slash, so the app's package is used and the class becomes
        // package + ".AudioService"; "pkg/.X" takes pkg instead.
        String pkg = slash > 0 ? component.substring(0, slash) : context.getPackageName();
        String cls = component.substring(slash + 1);
        intent.setComponent(new ComponentName(pkg, cls.startsWith(".") ? pkg + cls : cls));
      }
      else if (option.equals("-a")) { intent.setAction(args[++i]); }
      else if (option.equals("--es")) { intent.putExtra(args[++i], args[++i]); }
      else if (option.equals("--ez")) { intent.putExtra(args[++i], Boolean.parseBoolean(args[++i])); }
      else if (option.equals("--el")) { intent.putExtra(args[++i], Long.parseLong(args[++i])); }
      else if (option.equals("--ei")) {
        String key = args[++i];
        String value = args[++i];
        // "@array/playlist_titles" turns into that array's resource id; getIdentifier returns 0
        // when no such array exists.
        intent.putExtra(key, value.startsWith("@array/")
          ? context.getResources().getIdentifier(value.substring(7), "array", context.getPackageName())
          : Integer.parseInt(value));
      }
      else { throw new IllegalArgumentException("Unknown option " + option); }
    }
    return intent;
  }
}
