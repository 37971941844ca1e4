package app.website.addquick.softpinkfilter;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final SparseIntArray emptyKeys = new SparseIntArray(0);
    @Override
    public List collectDependencies() {
        // Delegates to the base-adapters mapper, so bindings generated in that library are also
        // resolved through this one.
        final ArrayList result = new ArrayList(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

}
