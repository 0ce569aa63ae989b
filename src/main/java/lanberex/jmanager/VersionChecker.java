/*
 * Requests the value under appTable/versionCode and reports it through AppState rather than
 * through the return value. The listener callbacks set versionCode, hasError, lastError and
 * loading when the answer arrives, unless AppState.cancelled is true by then.
 */
package lanberex.jmanager;

import com.google.firebase.b.a_2;
import com.google.firebase.b.b_2;
import com.google.firebase.b.d.i;
import com.google.firebase.b.d_2;
import com.google.firebase.b.f_2;
import com.google.firebase.b.n;

public final class VersionChecker {

    public static int fetchVersionCode() {

        boolean successful = true;

        try {

            f_2 firebaseDatabase;
            firebaseDatabase = f_2.a();
            firebaseDatabase.c();
            new d_2(firebaseDatabase.a, i.a()).a("appTable").a("versionCode").a(new n() {

                @Override
                public void a(a_2 snapshot) {

                    if (!AppState.cancelled) {

                        try {

                            // If the conversion returns null, unboxing into the int field throws
                            // NullPointerException, and this catch records it with versionCode 0.
                            Integer iVal = com.google.firebase.b.d.c.a.a.a(snapshot.a.b.a(), Integer.class);

                            AppState.versionCode = iVal;
                            AppState.hasError = false;
                            AppState.loading = false;

                        } catch (Exception ex) {

                            AppState.versionCode = 0;
                            AppState.lastError = ex.toString();
                            AppState.hasError = true;
                            AppState.loading = false;

                        }

                    }

                }

                @Override
                public void a(b_2 error) {

                    if (!AppState.cancelled) {
                        AppState.versionCode = 0;
                        AppState.lastError = error.toString();
                        AppState.hasError = true;
                        AppState.loading = false;
                    }

                }

            });

        } catch (Exception ex) {

            successful = false;

            AppState.hasError = true;
            AppState.lastError = ex.toString();

        }

        // 1 means only that the request was set up without throwing, and the version arrives later
        // through the callbacks. On 0, hasError and lastError are set but loading is left
        // unchanged.
        return successful ? 1 : 0;

    }

}
