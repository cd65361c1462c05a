// Replacement for the ProgressManager library's ProgressInfo (me.jessyan.progressmanager, not
// served). The app only names it as the type its upload progress callback receives.
package me.jessyan.progressmanager.body;

public class ProgressInfo {
}
