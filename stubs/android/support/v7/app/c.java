// Stand-in for the support library's obfuscated alert dialog, kept under the short names the code
// calls: its builder c.a hands on to the framework's AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
  public static class Params
  {
    public Context a;
    public CharSequence f;
    CharSequence message;
    View view;
    DialogInterface.OnClickListener positive;
    DialogInterface.OnClickListener negative;
    DialogInterface.OnCancelListener cancel;
  }

  public static class a
  {
    public final Params a = new Params();

    public a(Context context)
    {
      a.a = context;
    }

    public a b(CharSequence message) { a.message = message; return this; }
    public a a(DialogInterface.OnClickListener listener) { a.positive = listener; return this; }
    public a b(DialogInterface.OnClickListener listener) { a.negative = listener; return this; }
    public a a(DialogInterface.OnCancelListener listener) { a.cancel = listener; return this; }
    public a a(View view) { a.view = view; return this; }

    public Dialog a()
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
          .setTitle(a.f).setMessage(a.message).setView(a.view).setOnCancelListener(a.cancel);
      if (a.positive != null) {
        builder.setPositiveButton(android.R.string.ok, a.positive);
      }
      if (a.negative != null) {
        builder.setNegativeButton(android.R.string.cancel, a.negative);
      }
      return builder.create();
    }
  }
}
