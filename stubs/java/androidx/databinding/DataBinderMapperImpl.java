// Stand-in for the data binding class the Android build generates (androidx.databinding.DataBinderMapperImpl): the root mapper, wired to the app's own mapper.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.belvonor.cloudphone.DataBinderMapperImpl());
    }
}
