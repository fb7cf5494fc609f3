/*
 * Holds a TaskLauncher, whose stop method takes a work token and a reason.
 */
package timers

import common.TaskLauncher

class WorkTimer(val launcher: TaskLauncher)
