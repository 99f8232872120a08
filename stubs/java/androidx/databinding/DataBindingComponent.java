// Stand-in for the data binding class the Android build generates (androidx.databinding.DataBindingComponent): empty, as the app has no binding adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
