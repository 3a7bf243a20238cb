// Stand-in for the support library's activity base (not served by the registry): only the
// retained-instance hook that the project overrides, on top of the framework's Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity
{
  public Object onRetainCustomNonConfigurationInstance()
  {
    return null;
  }

  @Override
  public final Object onRetainNonConfigurationInstance()
  {
    return onRetainCustomNonConfigurationInstance();
  }
}
