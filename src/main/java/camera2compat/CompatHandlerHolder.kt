/*
 * Wraps the Handler that session capture callbacks are delivered on.
 */
package camera2compat

import android.os.Handler

class CompatHandlerHolder(val handler: Handler)
