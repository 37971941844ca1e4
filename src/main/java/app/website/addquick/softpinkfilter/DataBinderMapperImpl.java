/*
 * Supplies the data binding mapper for this package, where every lookup answers null or 0. Its
 * only real work is collectDependencies, which hands back the base adapters mapper from the data
 * binding library so that mapper is also consulted.
 */
package app.website.addquick.softpinkfilter;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final SparseIntArray emptyKeys = new SparseIntArray(0);

    // No layout of this app is a data binding layout, so no layout id, tag or BR id maps to
    // anything here.
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Returning 0 reports that no layout id is known for the given tag.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }

    @Override
    public List collectDependencies() {
        final ArrayList result = new ArrayList(1);
        // The list is sized for its single entry, the library mapper that the framework also
        // consults when resolving bindings.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

}
