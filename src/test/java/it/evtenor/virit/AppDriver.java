package it.evtenor.virit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper that plays the Android system for the app under Robolectric: it gives every test the app's
 * static state as a fresh process has it, runs the services the app starts (and their worker loopers),
 * starts the activities the app starts, and fires the alarms it arms.
 */
public final class AppDriver {

    private static final Map<Field, Object> initialStatics = new LinkedHashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public final List<Intent> startedActivities = new ArrayList<>();
    /** Every service intent the app started, in order (settle runs them). */
    public final List<Intent> startedServices = new ArrayList<>();
    public final Application app;

    public AppDriver() {
        app = RuntimeEnvironment.getApplication();
        restoreStatics();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Puts every static field of the app's classes back to the value it had when its class was loaded. */
    @SuppressWarnings("unchecked")
    private static synchronized void restoreStatics() {
        if (initialStatics.isEmpty()) {
            Path root = Paths.get("target/classes/it/evtenor/virit");
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String name = root.getParent().getParent().getParent().relativize(p).toString();
                    if (!name.endsWith(".class") || name.contains("/R$") || name.endsWith("/R.class")) continue;
                    Class<?> c = Class.forName(name.replace(".class", "").replace('/', '.'), true,
                            AppDriver.class.getClassLoader());
                    for (Field f : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                        if (f.getType() == java.util.concurrent.Semaphore.class) {
                            f.setAccessible(true);
                            initialStatics.put(f, ((java.util.concurrent.Semaphore) f.get(null)).availablePermits());
                            continue;
                        }
                        if (Modifier.isFinal(f.getModifiers()) && !f.getType().isArray()
                                && !java.util.Collection.class.isAssignableFrom(f.getType())) continue;
                        f.setAccessible(true);
                        Object v = f.get(null);
                        initialStatics.put(f, copy(v));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            try {
                Field f = e.getKey();
                Object v = e.getValue();
                if (f.getType() == java.util.concurrent.Semaphore.class) {
                    java.util.concurrent.Semaphore lock = (java.util.concurrent.Semaphore) f.get(null);
                    lock.drainPermits();
                    lock.release((Integer) v);
                } else if (Modifier.isFinal(f.getModifiers())) {
                    Object live = f.get(null);
                    if (live instanceof java.util.Collection) {
                        ((java.util.Collection<Object>) live).clear();
                        ((java.util.Collection<Object>) live).addAll((java.util.Collection<?>) v);
                    } else if (live != null) System.arraycopy(v, 0, live, 0, Array.getLength(v));
                } else {
                    f.set(null, copy(v));
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /** A fresh copy of arrays, collections and maps, so that what a test adds to them does not live on. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(Object array) throws ReflectiveOperationException {
        if (array instanceof java.util.Collection) {
            java.util.Collection c = (java.util.Collection) array.getClass().getDeclaredConstructor().newInstance();
            c.addAll((java.util.Collection) array);
            return c;
        }
        if (array instanceof Map) {
            Map m = (Map) array.getClass().getDeclaredConstructor().newInstance();
            m.putAll((Map) array);
            return m;
        }
        if (array == null || !array.getClass().isArray()) return array;
        int n = Array.getLength(array);
        Object c = Array.newInstance(array.getClass().getComponentType(), n);
        System.arraycopy(array, 0, c, 0, n);
        return c;
    }

    /** Runs the main looper, every service the app started and their loopers, until nothing more happens. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                startedServices.add(next);
                startService(next);
                // Each started service runs to idle before anything else, as the app's loaders expect
                for (Looper l : loopersOf(services.get(next.getComponent().getClassName()).get())) shadowOf(l).idle();
            }
            for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
                for (Looper l : loopersOf(c.get())) {
                    if (!shadowOf(l).isIdle()) busy = true;
                    shadowOf(l).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent activity;
            while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
                startedActivities.add(activity);
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) break;
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The text a TextView of the activity shows. */
    public static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** The last activity the app started, whatever its target (and forgets it), or null. */
    public Intent lastStarted() {
        settle();
        return startedActivities.isEmpty() ? null : startedActivities.remove(startedActivities.size() - 1);
    }

    /** The running instance of a service the app started, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    private static List<Looper> loopersOf(Object o) {
        List<Looper> loopers = new ArrayList<>();
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(Modifier.isStatic(f.getModifiers()) ? null : o);
                    if (v instanceof Looper && v != Looper.getMainLooper()) loopers.add((Looper) v);
                    if (v instanceof Handler && ((Handler) v).getLooper() != Looper.getMainLooper()) {
                        loopers.add(((Handler) v).getLooper());
                    }
                } catch (Exception | LinkageError ignored) {
                    // fields of platform classes that cannot be read are not loopers the app owns
                }
            }
        }
        return loopers;
    }

    /** Starts the activity of the next intent the app started for it, and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Class<T> cls) {
        settle();
        for (int i = startedActivities.size() - 1; i >= 0; i--) {
            Intent intent = startedActivities.get(i);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                startedActivities.remove(i);
                return launch(cls, intent);
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started; started: " + startedActivities);
    }

    /** Creates, starts and resumes an activity for the intent, then lets its work run. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return c.get();
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(app, cls));
    }

    /** True when an activity of this class was started since the last check (and forgets it). */
    public boolean started(Class<?> cls) {
        settle();
        for (int i = 0; i < startedActivities.size(); i++) {
            Intent intent = startedActivities.get(i);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                startedActivities.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Fires every scheduled alarm whose intent targets the class, as the alarm manager would. */
    public int fireAlarms(Class<?> target) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                a.operation.send();
                fired++;
            }
        }
        settle();
        return fired;
    }

    /** The scheduled alarms whose intent targets the class. */
    public List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> target) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                found.add(a);
            }
        }
        return found;
    }

    /** Starts the services the app asked for, without waiting for their worker threads as settle() does. */
    public void startServices() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(next);
            startService(next);
        }
    }

    /**
     * Installs a package whose apk (a zip holding classes.dex with the given bytes) lies outside the storage the
     * app scans, with the given label and requested permissions.
     */
    public PackageInfo installApp(String pkg, CharSequence label, byte[] dex, String... permissions) {
        try {
            File apk = File.createTempFile(pkg, ".apk");
            apk.deleteOnExit();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("classes.dex"));
                zip.write(dex);
            }
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.requestedPermissions = permissions;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            pi.applicationInfo.nonLocalizedLabel = label;
            pi.applicationInfo.sourceDir = apk.getPath();
            pi.applicationInfo.publicSourceDir = apk.getPath();
            shadowOf(app.getPackageManager()).installPackage(pi);
            return pi;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An app label ("Slow") whose every reading first runs onRead when it is set, so a test can act meanwhile. */
    public static class Label implements CharSequence {
        public volatile Runnable onRead;

        @Override
        public String toString() {
            Runnable r = onRead;
            if (r != null) r.run();
            return "Slow";
        }

        @Override
        public int length() {
            return 4;
        }

        @Override
        public char charAt(int i) {
            return "Slow".charAt(i);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return "Slow".subSequence(start, end);
        }
    }

    /** The paths of the files this process holds open (Linux's /proc/self/fd). */
    public static List<String> openFiles() throws IOException {
        List<String> paths = new ArrayList<>();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            for (Path fd : (Iterable<Path>) fds::iterator) {
                try {
                    paths.add(Files.readSymbolicLink(fd).toString());
                } catch (IOException closedMeanwhile) {
                    // the listing's own descriptor, or one closed since
                }
            }
        }
        return paths;
    }

    /** A file on the (mounted) external storage. */
    public File externalFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }
}
