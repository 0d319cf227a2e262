// Replacement for the data-binding runtime's DataBindingUtil: a layout id -> binding class registry the app fills.
package android.databinding;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final SparseArray<Class<? extends ViewDataBinding>> bindings = new SparseArray<>();

    /**
     * The library finds binding classes through its generated mapper; here a layout can only be
     * bound after its class is registered through this method.
     */
    public static void register(int layoutId, Class<? extends ViewDataBinding> bindingClass) {
        bindings.put(layoutId, bindingClass);
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only the last child of the content view is bound, so a layout that adds several roots
        // binds just one of them; the library binds all views the layout added.
        return bind(content.getChildAt(content.getChildCount() - 1), layoutId);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        return bind(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : view, layoutId);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(View root, int layoutId) {
        Class<? extends ViewDataBinding> type = bindings.get(layoutId);
        if (type == null) throw new IllegalArgumentException("no binding registered for layout " + layoutId);
        try {
            return (T) type.getConstructor(DataBindingComponent.class, View.class).newInstance(null, root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
