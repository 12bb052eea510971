package startup

import android.app.Activity

/** App startup work, run by MainActivity before the theme is set and before React starts. */
object AppInitializer {
  /**
   * Empty body; work added here runs before React starts.
   */
  fun init(activity: Activity) {
    // No startup work is named yet. The theme, the bars and the saved state are MainActivity's.
  }
}
