// Stand-in for androidx.databinding:viewbinding's ViewBinding, which no registry reached here serves:
// only the member that AlanButtonBinding and AlanHintBinding use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
