package it.evtenor.virit.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import it.evtenor.virit.R;
import it.evtenor.virit.utilities.CryptoUtility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * App
 *
 * Classe del modello che rappresenta / descrive un'applicazione.
 *
 * Le istanze della classe possono essere scritte in un oggetto Parcel mediante CREATOR viene inoltre
 * fornito, per poter effettuare operazioni di deserializzazione.
 */
public class App implements Parcelable {

    private static final String TAG = "VirIT";

    public static final String AUTHOR_DEBUG_ORGANIZATION = "Android";
    public static final String AUTHOR_DEBUG_AUTHOR = "Android Debug";
    public static final String AUTHOR_UNKNOWN = "Unknown";

    public static final String DEFAULT_VALUE = "-";

    public static final int LIST_SORT_NAME = 0;
    public static final int LIST_SORT_PACKAGE = 1;
    public static final int LIST_SORT_DATE_INSTALL= 2;

    /**
     * Istanza che permette di effettuare operazioni di serializzazione sull'oggetto.
     */
    public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
        public App createFromParcel(Parcel in) {
            // Delegates to the private Parcel constructor, which reads fields in writeToParcel
            // order.
            return new App(in);
        }

        public App[] newArray(int size) {
            return new App[size];
        }
    };

    /**
     * Nome dell'applicazione.
     * Si utilizza una String vuota come valore di default per il campo.
     */
    private String name = "";

    /**
     * Versione dell'applicazione.
     * Si utilizza una String vuota come valore di default per il campo.
     */
    private String version = "";

    /**
     * Identificativo unico dell'applicazione per l'accesso all'interno del sistema, tramite
     * interfaccia Android.
     * Si utilizza una String vuota come valore di default per il campo.
     */
    private String packageName = "";

    /**
     * Dimensione in byte dell'applicazione.
     * Si utilizza il valore 0 come valore di default per il campo.
     */
    private long size = 0;

    /**
     * UID dell'applicazione.
     * Si utilizza il valore 0 come valore di default per il campo.
     */
    private int uid = 0;

    /**
     * Icona dell'applicazione.
     * Si utilizza il valore null come valore di default per il campo.
     */
    private Drawable icon = null;

    /**
     * Directory globale dell'applicazione (APK).
     * Si utilizza una String vuota come valore di default per il campo.
     */
    private String dir = "";

    /**
     * Data di installazione dell'applicazione.
     * Si utilizza una String vuota come valore di default per il campo.
     */
    private String installTime = "";

    /**
     * Data dell'ultimo aggiornamento dell'applicazione.
     * Si utilizza una String vuota come valore di default per il campo.
     */
    private String updateTime = "";

    /**
     * Market di origine dell'applicazione.
     * Si utilizza una String {Package, Name} vuota come valore di default per il campo.
     */
    private String[] installationMarket = {DEFAULT_VALUE, ""};

    /**
     * Lista dei permessi dell'applicazione.
     */
    private List<String> permissions = new ArrayList<>();

    /**
     * Numero di servizi dell'applicazione.
     * Si utilizza il valore 0 come valore di default per il campo.
     */
    private int services = 0;

    /**
     * Rappresentazione dell'hash md5 dell'APK di riferimento.
     * Calcolato lazily
     */
    private String md5 = "";

    /**
     * Rappresentazione dell'hash sha256 dell'APK di riferimento.
     * Calcolato lazily
     */
    private String sha256 = "";

    /**
     * Autore dell'applicazione.
     * Si utilizza il valore null come valore di default per il campo.
     */
    private Author author = null;



    /**
     * Costruttore per la creazione di un'applicazione da un oggetto Parcel.
     */
    private App(Parcel in) {

        // Reads must follow the exact order used in writeToParcel. The field initialisers have
        // already run at this point, so installationMarket has its two slots and permissions is an
        // empty list that readStringList can fill.
        this.name = in.readString();
        this.version = in.readString();
        this.packageName = in.readString();
        this.size = in.readLong();
        this.uid = in.readInt();
        this.dir = in.readString();
        this.installTime = in.readString();
        this.updateTime = in.readString();
        this.installationMarket[0] = in.readString();
        this.installationMarket[1] = in.readString();
        in.readStringList(this.permissions);
        this.services = in.readInt();
        this.md5 = in.readString();
        this.sha256 = in.readString();
        this.author = in.readParcelable(Author.class.getClassLoader());
    }

    /**
     * Costruttore di dafault.
     */
    public App() {
    }

    /**
     * Inizializza nome, package name, directory e permessi dell'applicazione con le informazioni
     * attuali di sistema a partire dai parametr in input.
     * Le informazioni aggiuntive su versione, data di installazione,
     * data di aggiornamento, servizi e autore non sono caricate.
     *
     * @param pm     Modello per ottenere le informazioni dell'applicazione dal package manager.
     * @param ai     Contiene le informazioni relative all'applicazione.
     */
    public App(PackageManager pm, ApplicationInfo ai) {
        this();

        // With a null argument the instance keeps all default values. Icon, UID and size are never
        // loaded by this constructor.
        if (pm != null && ai != null) {
            setName(pm, ai);
            // packageName must be set before getPackageInfo below, which looks it up by this
            // field.
            setPackageName(ai);
            setDir(ai);

            try {
                PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                if (pi != null) {
                    setPermissions(pi);
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.e(TAG, "PackageManager ERROR: " + nnfe.getMessage() + "\n");
            }
        }
    }

    /**
     * Costruttore leggero.
     *
     * Inizializza i campi dell'applicazione con le informazioni attuali di sistema a partire
     * dal nome del pacchetto.
     * Le informazioni aggiuntive su versione, data di installazione,
     * data di aggiornamento, servizi e autore non caricati con l'utilizzo del costruttore
     * leggero.
     *
     * @param pm     Modello per ottenere le informazioni dell'applicazione dal package manager.
     * @param p      Package name.
     */
    public App(PackageManager pm, String p) {
        this();
        packageName = p;

        // An empty package name skips every lookup and leaves only packageName set.
        if (pm != null && !p.equals("")) {
            // The icon is first looked up by package name. The ApplicationInfo lookup below runs
            // only if that left the icon null.
            setIcon(pm);
            try {
                ApplicationInfo ai = pm.getApplicationInfo(p, PackageManager.GET_META_DATA);
                if (ai != null) {
                    if (icon == null) {
                        setIcon(pm, ai);
                    }
                    setName(pm, ai);
                    setDir(ai);

                    PackageInfo pi = pm.getPackageInfo(p, PackageManager.GET_PERMISSIONS);
                    if (pi != null) {
                        setPermissions(pi);
                    }
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.e(TAG, "PackageManager ERROR: " + nnfe.getMessage() + "\n");
            }
        }
    }

    /**
     * Costruttore intermedio.
     *
     * Inizializza i campi principali dell'applicazione con le informazioni attuali di sistema a partire
     * dal nome del pacchetto.
     * Il parametro lightweight permette di specificare se caricare solo le informazioni principali
     * dell'applicazione o anche quelle aggiuntive.
     *
     * @param pm     Modello per ottenere le informazioni dell'applicazione dal package manager.
     * @param p      Package name.
     * @param lightweight Boolean per specificare se caricare tutti i dettagli per l'applicazione o
     *                    meno.
     */
    public App(PackageManager pm, String p, boolean lightweight) {
        this();
        packageName = p;

        // This constructor does no empty-name check on p. A name that is not found is logged and
        // leaves the fields loaded before the failure.
        if (pm != null) {
            // The icon and installer are loaded before the ApplicationInfo lookup, so they are
            // still set when that lookup throws.
            setIcon(pm);
            if (!lightweight) {
                setInstallationMarket(pm);
            }

            try {
                ApplicationInfo ai = pm.getApplicationInfo(p, PackageManager.GET_META_DATA);
                if (ai != null) {
                    if (icon == null) {
                        setIcon(pm, ai);
                    }
                    setName(pm, ai);
                    // dir must be set before setSize, which reads the APK file at this path.
                    setDir(ai);
                    setUID(ai);
                    if (!lightweight) {
                        setSize();
                    }

                    // Signatures are requested together with permissions and services, so a single
                    // PackageInfo feeds setAuthor, setPermissions and setServices.
                    PackageInfo pi = pm.getPackageInfo(ai.packageName, PackageManager.GET_PERMISSIONS
                            | PackageManager.GET_SERVICES | PackageManager.GET_SIGNATURES);
                    if (pi != null) {
                        setInstallTime(pi);
                        setAuthor(pi);
                        setPermissions(pi);

                        if (!lightweight) {
                            setVersion(pi);
                            setUpdateTime(pi);
                            setServices(pi);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.e(TAG, "PackageManager ERROR: " + nnfe.getMessage() + "\n");
            }
        }
    }


    /**
     * Effettua il caricamento di solo l'icona dell'applicazione.
     * Permette il caricamento successivo dell'icona nel caso in cui non sia stata caricata nella lista.
     *
     * @param pm     Modello per ottenere le informazioni dell'applicazione dal package manager.
     */
    public void loadAppIcon(PackageManager pm) {
        if (pm != null) {
            setIcon(pm);
            try {
                // Uses the stored packageName. When the package is no longer installed, the
                // exception is logged and the icon stays as it was.
                ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (ai != null) {
                    if (icon == null) {
                        setIcon(pm, ai);
                    }
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.e(TAG, "PackageManager ERROR: " + nnfe.getMessage() + "\n");
            }
        }
    }

    /**
     * Effettua il caricamento di tutte le informazioni aggiuntive legati all'applicazione.
     * Può essere utilizzato per caricare solo dopo un'applicazione precedentemente istanziata con il
     * leggero o intermedio.
     *
     * @param pm     Modello per ottenere le informazioni dell'applicazione dal package manager.
     */
    public void loadAdditionalInformation(PackageManager pm) {

        if (pm != null) {
            // Loads all extra fields in one pass, including size and installer. packageName must
            // already be set, because every lookup here uses it.
            setIcon(pm);
            setInstallationMarket(pm);

            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (ai != null) {
                    if (icon == null) {
                        setIcon(pm, ai);
                    }
                    setUID(ai);
                    // Keeps a dir that is already set and fills it only when empty. setSize below
                    // depends on it.
                    if (dir.equals("")) {
                        setDir(ai);
                    }
                    setSize();

                    PackageInfo pi = pm.getPackageInfo(ai.packageName, PackageManager.GET_PERMISSIONS
                            | PackageManager.GET_SERVICES | PackageManager.GET_SIGNATURES);
                    if (pi != null) {
                        setVersion(pi);
                        setInstallTime(pi);
                        setUpdateTime(pi);
                        setPermissions(pi);
                        setServices(pi);
                        setAuthor(pi);
                    }
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.e(TAG, "PackageManager ERROR: " + nnfe.getMessage() + "\n");
            }
        }
    }

    /**
     * Consente di ordinare una lista di applicazioni in base al criterio di riferimento specificato
     * in "order".
     *
     * @param apps  Lista delle applicazioni da ordinare.
     * @param order Valore con la tipologia di ordinamento.
     */
    public static void sort(List<App> apps, int order) {
        // A null or empty list is left untouched. An unknown order value falls back to sorting by
        // name.
        if (apps != null && apps.size() > 0) {
            switch (order) {
                case LIST_SORT_PACKAGE:
                    Collections.sort(apps, new Comparator<App>() {
                        public int compare(App left, App right) {
                            return left.getPackageName().compareTo(right.getPackageName());
                        }
                    });
                    break;
                case LIST_SORT_DATE_INSTALL:
                    Collections.sort(apps, new Comparator<App>() {
                        public int compare(App left, App right) {
                            // The right and left arguments are swapped, so newest installs come
                            // first. The fixed-width, zero-padded "yyyy-MM-dd HH:mm:ss" text sorts
                            // lexicographically in the same order as time. An app whose install
                            // time was never loaded has "", which sorts after every date.
                            return right.getInstallTime().compareTo(left.getInstallTime());
                        }
                    });
                    break;
                case LIST_SORT_NAME:
                default:
                    Collections.sort(apps, new Comparator<App>() {
                        public int compare(App left, App right) {
                            // Lower-casing both names makes the name order ignore case. Package
                            // names compare case-sensitively.
                            return left.getName().toLowerCase().compareTo(right.getName().toLowerCase());
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Permette di verificare la presenza dell'applicazione a partire dal nome del pacchetto.
     *
     * @param pm      Modello per ottenere le informazioni dell'applicazione dal package manager.
     * @param pkgName Identificativo del pacchetto.
     * @return Ritorna TRUE se l'applicazione è installata, FALSE altrimenti.
     */
    public static boolean isInstalled(PackageManager pm, final String pkgName) {

        if (pm != null) {
            try {
                // Only the exception is used as the answer. The returned info is not needed.
                pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException ignore) {
                return false;
            }
        }

        return false;
    }

    /**
     * Permette di verificare se il pacchetto è o meno installato nelle cartelle di sistema.
     *
     * @return Ritorna TRUE se l'applicazione è installata nel sistema, FALSE altrimenti.
     */
    public boolean isASystemApp() {
        // Decides by the APK path prefix, not by ApplicationInfo flags. With dir still empty it
        // returns false.
        return dir.startsWith("/system/");
    }

    /**
     * Permette di verificare se una specifica applicazione sia installata o meno nel sistema.
     *
     * @param pm      Modello per ottenere le informazioni dell'applicazione dal package manager.
     * @param pkgName Package name dell'applicazione.
     * @return TRUE se l'applicazione è presente in cartelle di sistema, FALSE altrimenti.
     */
    public static boolean isASystemApp(PackageManager pm, String pkgName) {
        if (pm != null) {

            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);

                if (ai != null) {
                    // Same path-prefix rule as the instance method, applied without building an
                    // App.
                    return ai.sourceDir.startsWith("/system/");
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.e(TAG, "PackageManager ERROR: " + nnfe.getMessage() + "\n");
            }
        }

        return false;
    }

    /**
     * Permette di verificare se l'applicazione sia in esecuzione o meno.
     *
     * @param context context dell'applicazione.
     * @return Ritorna TRUE se l'applicazione è in esecuzione, FALSE altrimenti.
     */
    public boolean isRunning(Context context) {

        boolean result = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> rap = am.getRunningAppProcesses();
            if (rap != null) {
                // The label lets the first matching package end both loops at once. A null
                // ActivityManager or process list returns false.
                loop:
                for (ActivityManager.RunningAppProcessInfo ai : rap) {
                    if (ai != null) {
                        for (String pkg : ai.pkgList) {
                            if (pkg != null && pkg.equals(packageName)) {
                                result = true;
                                break loop;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Permette di verificare se l'applicazione è presente nella fase di startup del sistema.
     * La fase di startup del sistema è quella che avviene quando il dispositivo si avvia.
     *
     * @return Ritorna TRUE se presente nella fase di startup, FALSE altrimenti.
     */
    public boolean isInStartup() {
        // Based on the declared permission only, so an app that requests it counts as starting at
        // boot.
        return hasPermission("android.permission.RECEIVE_BOOT_COMPLETED");
    }

    /**
     * Permette di verificare con anche un solo permesso tra quelli in input.
     *
     * @param p Stringa con tutti i permessi da verificare.
     * @return TRUE se uno o più tra i permessi in input è settato, FALSE altrimenti.
     */
    private boolean containsPermission(String[] p) {

        // An empty permission list returns false without scanning. The loop returns on the first
        // match.
        if (!permissions.isEmpty()) {
            for (String perm : p) {
                if (permissions.contains(perm)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Permette di verificare se l'applicazione può spendere denaro.
     *
     * @return TRUE se possiede i permessi per spendere denaro, FALSE altrimenti.
     */
    public boolean costMoney() {
        return sendsSMS() || makesPhoneCalls();
    }

    /**
     * Permette di verificare se l'applicazione può spendere denaro inviando un SMS.
     *
     * @return TRUE se possiede anche un solo permesso che consente l'invio di SMS, FALSE altrimenti.
     */
    public boolean sendsSMS() {
        String[] perms = new String[] {
                "android.permission.SEND_SMS"
        };
        return containsPermission(perms);
    }

    /**
     * Permette di verificare se l'applicazione può spendere denaro effettuando delle telefonate.
     *
     * @return TRUE se possiede anche un solo permesso che consente di avviare chiamate,
     * FALSE altrimenti.
     */
    public boolean makesPhoneCalls() {
        String[] perms = new String[] {
                "android.permission.CALL_PHONE",
                "android.permission.CALL_PRIVILEGED"
        };
        return containsPermission(perms);
    }

    /**
     * Permette di verificare se l'applicazione può analizzare il contenuto dei messaggi SMS.
     *
     * @return TRUE se possiede anche un solo permesso che consente la ricezione di SMS, FALSE altrimenti.
     */
    public boolean monitorsSMS() {
        String[] perms = new String[] {
                "android.permission.RECEIVE_SMS",
                "android.permission.RECEIVE_MMS",
                "android.permission.READ_SMS"
        };
        return containsPermission(perms);
    }

    /**
     * Permette di verificare se l'applicazione può monitorare le informazioni relative alle telefonate.
     *
     * @return TRUE se possiede anche un solo permesso che consente il monitoraggio delle chiamate
     * in uscita, FALSE altrimenti.
     */
    public boolean monitorsPhoneCalls() {
        String[] perms = new String[] {
                "android.permission.PROCESS_OUTGOING_CALLS",
                "android.permission.READ_CALL_LOG"
        };
        return containsPermission(perms);
    }

    /**
     * Permette di verificare se l'applicazione riceva rete Internet.
     *
     * @return TRUE se possiede anche un solo permesso che consente la connesione ad Internet, FALSE altrimenti.
     */
    public boolean usesInternet() {
        String[] perms = new String[] {
                "android.permission.INTERNET"
        };
        return containsPermission(perms);
    }

    /**
     * Permette di verificare se l'applicazione può tracciare la posizione dell'utente.
     *
     * @return TRUE se possiede anche un solo permesso che consente di tracciare la posizione,
     *          FALSE altrimenti.
     */
    public boolean tracksLocation() {
        String[] perms = new String[] {
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.LOCATION_HARDWARE"
        };
        return containsPermission(perms);
    }

    /**
     * Permette di verificare se l'applicazione può accedere alle informazioni sensibili del dispositivo.
     *
     * @return TRUE se possiede anche un solo permesso che consente di accedere alle informazioni
     *          sensibili, FALSE altrimenti.
     */
    public boolean readsPersonalInfo() {
        String[] perms = new String[] {
                "android.permission.READ_PHONE_STATE",
                "android.permission.READ_PROFILE",
                "android.permission.GET_ACCOUNTS",
                "android.permission.READ_CONTACTS",
                "android.permission.READ_CALENDAR",
                "android.permission.READ_CALL_LOG",
                "android.permission.READ_SMS",
                "android.permission.READ_SOCIAL_STREAM",
                "com.android.browser.permission.READ_HISTORY_BOOKMARKS"
        };
        return containsPermission(perms);
    }

    /**
     * Stampa le informazioni legate all'applicazione.
     *
     * @return Ritorna tutte le informazioni legate all'applicazione.
     */
    public String log() {

        StringBuilder sb = new StringBuilder();

        sb.append("App: ");
        sb.append(name);
        sb.append(" ");
        sb.append(version);
        sb.append("\n");
        sb.append("Package: ");
        sb.append(packageName);
        sb.append("\n");
        // Author and certificate lines appear only when an author has been set.
        if (author != null) {
            sb.append(author.log());
            sb.append("\n");
            sb.append("Certificato: ");
            sb.append(author.getSHA256());
            sb.append("\n");
        }
        sb.append("Directory: ");
        sb.append(dir);
        sb.append("\n");
        sb.append("MD5: ");
        // Calling the getters here can hash the APK file when the hashes are not yet cached.
        sb.append(getMD5());
        sb.append("\n");
        sb.append("SHA-256: ");
        sb.append(getSHA256());
        sb.append("\n");
        sb.append("Dimensione: ");
        sb.append(getSizeString());
        sb.append(" Byte\n");
        sb.append("Market di origine: ");
        sb.append(getInstallationMarket());
        sb.append("\n");
        sb.append("Data di installazione: ");
        sb.append(installTime);
        sb.append("\n");
        sb.append("Ultimo aggiornamento: ");
        sb.append(updateTime);
        sb.append("\n");
        sb.append("Permessi: \n");
        sb.append(getPermissionsString("- ", "\n"));

        return sb.toString();
    }

    /**
     * Stampa sinteticamente le informazioni legate all'applicazione.
     *
     * @param lightweight Definisce come stampare le informazioni principali, brevemente se a TRUE,
     *                    le informazioni estese se impostato a FALSE.
     * @return Ritorna la sintesi dell'applicazione.
     */
    public String lineLog(boolean lightweight) {
        StringBuilder sb = new StringBuilder();

        // Produces "[uid] package (name)". The extended lines are indented to line up under it.
        sb.append("[");
        sb.append(uid);
        sb.append("] ");
        sb.append(packageName);
        sb.append(" (");
        sb.append(name);
        sb.append(")");
        if (!lightweight) {
            if (author != null) {
                sb.append("\n\t          ");
                sb.append(author.log());
            }
            // The version line is shown only when a version was loaded.
            if (version != null && !version.equals("")) {
                sb.append("\n\t          Version: ");
                sb.append(version);
            }
            sb.append("\n\t          Dimensione: ");
            sb.append(getSizeString());
            sb.append(" Byte");
            sb.append("\n\t          Servizi: ");
            sb.append(services);
            sb.append("\n\t          Market: ");
            sb.append(getInstallationMarket());
            sb.append("\n\t          Installazione: ");
            sb.append(installTime);
            sb.append("\n\t          Aggiornamento: ");
            sb.append(updateTime);
            sb.append("\n\t          Permessi: ");
            sb.append(permissions.toString());
        }

        return sb.toString();
    }

    public String getMD5() {
        // Once the hash is non-empty it stays cached in the field. While it is empty and dir is
        // set, every call hashes the whole APK file again. With no dir it returns "".
        if(md5.isEmpty() && dir != null && !dir.equals("")){ // Calcolo lazy
            md5 = CryptoUtility.generateMD5(new File(dir));
        }
        return md5;
    }

    public String getSHA256() {
        // Same caching rule as getMD5. A non-empty value is kept, otherwise the file at dir is
        // hashed on each call.
        if(sha256.isEmpty() && dir != null && !dir.equals("")) { // Calcolo lazy
            sha256 = CryptoUtility.generateSHA256(new File(dir));
        }
        return sha256;
    }

    // - NAME

    /**
     * Restituisce l'attributo del model.
     *
     * @return nome dell'applicazione
     */
    public String getName() {
        return name;
    }

    /**
     * Restituisce l'attributo del model.
     *
     * @param pm     Modello per ottenere le informazioni dell'applicazione dal package manager.
     * @param ai     Contiene le informazioni relative all'applicazione.
     * @return nome dell'applicazione
     */
    public static String getAppName(PackageManager pm, ApplicationInfo ai) {
        // Surrounding whitespace is trimmed. A null label gives "".
        CharSequence name = pm.getApplicationLabel(ai);

        if (name != null) {
            return name.toString().trim();
        } else {
            return "";
        }
    }

    /**
     * Imposta il nome dell'applicazione in base alle informazioni contenute nell'oggetto del model.
     *
     * @param pm     Modello per ottenere le informazioni dell'applicazione dal package manager.
     * @param ai     Contiene le informazioni relative all'applicazione.
     */
    public void setName(PackageManager pm, ApplicationInfo ai) {
        CharSequence name = pm.getApplicationLabel(ai);
        if (name != null) {
            this.name = name.toString().trim();
        } else {
            this.name = "";
        }
    }

    // - PACKAGE

    /**
     * Restituisce l'attributo del model.
     *
     * @return package name dell'applicazione
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Imposta il package name dell'applicazione.
     *
     * @param ai     Contiene le informazioni relative all'applicazione.
     */
    private void setPackageName(ApplicationInfo ai) {
        packageName = ai.packageName;
    }

    // - DIRETTORY

    /**
     * Restituisce l'attributo del model.
     *
     * @return directory globale dell'applicazione
     */
    public String getDir() {
        return this.dir;
    }

    /**
     * Imposta la directory globale dell'applicazione.
     *
     * @param ai     Contiene il path dell'APK.
     */
    private void setDir(ApplicationInfo ai) {
        this.dir = ai.sourceDir;
    }

    // - SIZE

    /**
     * Restituisce l'attributo del model.
     *
     * @return dimensione dell'applicazione in byte
     */
    public long getSize() {
        return this.size;
    }

    /**
     * Permette di ottenere un'espressione testuale della dimensione dell'applicazione.
     * In base al numero di cifre presenti nel valore della dimensione, la String viene composta con
     * l'aggiunta del carattere '.' per rappresentare correttamente le migliaia.
     *
     * @return String con la rappresentazione della dimensione dell'applicazione.
     */
    public String getSizeString() {
        StringBuilder size = new StringBuilder();

        // Groups digits in threes from the right by reversing, inserting '.' every third
        // character, then reversing back. For example 1234567 becomes "7654321", then "765.432.1",
        // then "1.234.567". A size of 0 gives "0".
        StringBuilder sb = new StringBuilder(Long.toString(this.size));
        sb = sb.reverse();

        int len = sb.length();
        char a;
        for (int i = 0; i < len; i++) {
            a = sb.charAt(i);
            if (i != 0 && (i % 3) == 0) {
                size.append(".");
            }
            size.append(a);
        }

        return size.reverse().toString();
    }

    /**
     * Restituisce la dimensione dell'applicazione in KByte.
     *
     * @return dimensione dell'applicazione in KB
     */
    public long getSizeInKB() {
        // Integer division rounds down, so 1536 bytes gives 1 and anything under 1024 gives 0.
        return this.size / 1024;
    }

    /**
     * Restituisce la dimensione dell'applicazione in Mbyte.
     *
     * @return dimensione dell'applicazione in MB
     */
    public long getSizeInMB() {
        // 1024 * 1024 = 1048576 fits in an int. The result is rounded down, so 1572864 bytes gives
        // 1.
        return this.size / (1024 * 1024);
    }

    /**
     * Imposta la dimensione totale dell'applicazione.
     */
    private void setSize() {
        // Size is taken from the APK file at dir, so dir must be set first. A missing or empty
        // file leaves the previous value, 0 by default.
        if (dir != null && !dir.equals("")) {
            File f = new File(dir);
            if (f.isFile() && f.length() > 0) {
                this.size = f.length();
            }
        }
    }

    // - UID

    /**
     * Restituisce l'attributo del model.
     *
     * @return userid dell'applicazione
     */
    public Integer getUID() {
        // The int field is boxed on return.
        return this.uid;
    }

    /**
     * Imposta il valore dello userid dell'applicazione.
     *
     * @param ai     Contiene le informazioni relative all'applicazione.
     */
    private void setUID(ApplicationInfo ai) {
        this.uid = ai.uid;
    }

    // - ICON

    /**
     * Restituisce l'attributo del model.
     *
     * @return icona dell'applicazione
     */
    public Drawable getIcon() {
        return icon;
    }

    /**
     * Imposta l'icona dell'applicazione a partire dal path del package.
     *
     * @param pm     Modello per ottenere le informazioni dell'applicazione dal package manager.
     */
    private void setIcon(PackageManager pm) {

        try {
            if (packageName != null && !packageName.equals("")) {
                // Does nothing when packageName is null or empty. An uninstalled package is logged
                // and the icon stays as it was.
                this.icon = pm.getApplicationIcon(packageName);
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(TAG, "PackageManager.getApplicationIcon() ERROR: " + nnfe.getMessage() + "\n");
        }
    }

    /**
     * Imposta l'icona dell'applicazione a partire dall'oggetto del model.
     *
     * @param pm     Modello per ottenere le informazioni dell'applicazione dal package manager.
     * @param ai     Contiene le informazioni relative all'applicazione.
     */
    private void setIcon(PackageManager pm, ApplicationInfo ai) {

        try {
            if (ai != null) {
                // Any exception is caught and logged, not only NameNotFoundException. The icon is
                // then left as it was.
                this.icon = pm.getApplicationIcon(ai);
            }
        } catch (Exception e) {
            Log.e(TAG, "PackageManager.getApplicationIcon() ERROR: " + e.getMessage() + "\n");
        }
    }

    // - VERSION

    /**
     * Restituisce l'attributo del model.
     *
     * @return versione dell'applicazione
     */
    public String getVersion() {
        return version;
    }

    /**
     * Imposta il nome della versione dell'applicazione.
     *
     * @param pi     Contiene le informazioni relative al package.
     */
    private void setVersion(PackageInfo pi) {
        // versionName is copied as given by PackageInfo.
        this.version = pi.versionName;
    }

    // - INSTALL TIME

    /**
     * Restituisce l'attributo del model.
     *
     * @return data di installazione
     */
    public String getInstallTime() {
        return installTime;
    }

    /**
     * Imposta il valore della data di installazione.
     * Il valore è formattato come "yyyy-MM-dd HH:mm:ss", calcolato a partire dalla sua generazione
     * attraverso una conversione della maschere temporali.
     *
     * @param pi     Contiene le informazioni relative al package.
     */
    private void setInstallTime(PackageInfo pi) {
        // Uses the default locale and time zone. The zero-padded fixed-width pattern is what lets
        // sort() compare these strings as plain text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.installTime = sdf.format(new Date(pi.firstInstallTime));
    }

    // - UPDATE TIME

    /**
     * Restituisce l'attributo del model.
     *
     * @return data dell'ultimo aggiornamento
     */
    public String getUpdateTime() {
        return updateTime;
    }

    /**
     * Imposta il valore della data dell'ultimo aggiornamento.
     * Il valore è formattato come "yyyy-MM-dd HH:mm:ss", calcolato a partire dalla sua generazione
     * attraverso una conversione della maschere temporali.
     *
     * @param pi     Contiene le informazioni relative al package.
     */
    private void setUpdateTime(PackageInfo pi) {
        // Same pattern as the install time, so both values can be compared as text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.updateTime = sdf.format(new Date(pi.lastUpdateTime));
    }

    // - INSTALLATION MARKET

    /**
     * Restituisce il nome del market di origine dell'applicazione.
     *
     * @return nome del market di origine dell'applicazione
     */
    public String getInstallationMarketName() {
        // Prefers the installer's label and falls back to the package slot, which holds "-" when
        // the installer is unknown.
        if (!this.installationMarket[1].equals("")) {
            return this.installationMarket[1];
        } else {
            return this.installationMarket[0];
        }
    }

    /**
     * Restituisce il package del market di origine dell'applicazione.
     *
     * @return package del market di origine dell'applicazione
     */
    public String getInstallationMarketPackage() {
        return this.installationMarket[0];
    }

    /**
     * Restituisce un'espressione testuale contenete le informazioni relative al market di installazione.
     *
     * @return String rapprensentate il market di origine.
     */
    public String getInstallationMarket() {
        // Shows "label (package)" only when both are known. For example installer
        // "com.example.store" with label "Store" gives "Store (com.example.store)". Otherwise it
        // shows the package name, or "-".
        if(!this.installationMarket[1].equals("") && !this.installationMarket[0].equals(DEFAULT_VALUE)) {
            return this.installationMarket[1] + " (" + this.installationMarket[0] + ")";
        } else {
            return this.installationMarket[0];
        }
    }

    /**
     * Imposta l'attributo riguardante il market di origine dell'applicazione.
     *
     * @param pm     Modello per ottenere le informazioni dell'applicazione dal package manager.
     */
    private void setInstallationMarket(PackageManager pm) {

        // Requires packageName to be set before this is called. A null installer, or a package that
        // is not installed, falls back to DEFAULT_VALUE and the label slot keeps its previous value.
        try {
            this.installationMarket[0] = pm.getInstallerPackageName(packageName);
        } catch (IllegalArgumentException iae) {
            this.installationMarket[0] = null;
            Log.e(TAG, "PackageManager ERROR: " + iae.getMessage() + "\n");
        }

        // Qualcosa è andato male nell'ottenimento delle informazioni
        if (this.installationMarket[0] == null) {
            this.installationMarket[0] = DEFAULT_VALUE;
        } else {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(this.installationMarket[0], PackageManager.GET_META_DATA);
                if (ai != null) {
                    CharSequence name = pm.getApplicationLabel(ai);
                    if (name != null) {
                        this.installationMarket[1] = name.toString();
                    }
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                // The installer package is known but is not installed, so only its package name
                // remains available for display.
                this.installationMarket[1] = "";
                Log.e(TAG, "PackageManager ERROR: " + nnfe.getMessage() + "\n");
            }
        }
    }

    // - PERMISSIONS

    /**
     * Permette di verificare che un determinato permesso sia contenuto nell'applicazione.
     *
     * @param permission Permesso da ricercare.
     * @return     TRUE se il permesso in input è tra quelli contenuti, FALSE altimenti.
     */
    public boolean hasPermission(String permission) {
        // Also guards against a null list and answers false in that case.
        return permissions != null && permissions.contains(permission);
    }

    /**
     * Ritorna la lista dei permessi contenuti nell'applicazione sotto forma di lista di Stringhe.
     *
     * @return Lista delle stringhe dei permessi.
     */
    public List<String> getPermissions() {
        return permissions;
    }

    /**
     * Ritorna l'elenco dei permessi contenuti nell'applicazione sotto forma di stringa separati in
     * base ai caratteri in input.
     *
     * @param prefix Carattere separatore utilizzato come prefisso.
     * @param suffix Carattere separatore utilizzato come suffisso.
     * @return       Lista dei permessi sotto forma di stringa.
     */
    public String getPermissionsString(String prefix, String suffix) {
        // Each permission is wrapped as prefix + name + suffix. For example "- " and "\n" give one
        // "- NAME" line per permission. An empty list gives "".
        String out = "";

        for (String p : permissions) {
            out += prefix + p + suffix;
        }

        return out;
    }

    /**
     * Ritorna la lista dei permessi contenuti nell'applicazione sotto forma di stringa separati in
     * base ai caratteri in input.
     * La stringa dei permessi è ottenuta a partire dal gruppo di appartenza.
     *
     * @param ctx    Contesto dell'applicazione.
     * @param prefix Carattere separatore utilizzato come prefisso.
     * @param suffix Carattere separatore utilizzato come suffisso.
     * @return       Lista dei permessi sotto forma di stringa.
     */
    public String getReadablePermissionsString(Context ctx, String prefix, String suffix) {
        String out = "";

        // INTERNET
        if (permissions.contains("android.permission.ACCESS_NETWORK_STATE")) {
            out += prefix + ctx.getString(R.string.perm_net_network_access) + " " + ctx.getString(R.string.perm_net_network) + suffix;
        }
        if (permissions.contains("android.permission.ACCESS_WIFI_STATE")) {
            out += prefix + ctx.getString(R.string.perm_net_network_access) + " " + ctx.getString(R.string.perm_net_wifi) + suffix;
        }

        // SISTEMA
        if (permissions.contains("android.permission.RECEIVE_BOOT_COMPLETED")) {
            out += prefix + ctx.getString(R.string.perm_sys_boot) + suffix;
        }
        if (permissions.contains("android.permission.BATTERY_STATS")) {
            out += prefix + ctx.getString(R.string.perm_sys_battery) + suffix;
        }
        String temp = "";
        boolean hasGetTasks = false;
        boolean hasGetPackageSize = false;

        if (permissions.contains("android.permission.GET_TASKS")) {
            hasGetTasks = true;
        }
        if (permissions.contains("android.permission.GET_PACKAGE_SIZE")) {
            hasGetPackageSize = true;
        }
        // Running apps and package info are joined with "and" into one item. The trailing ", "
        // lets it join the items added next.
        if (hasGetTasks || hasGetPackageSize) {
            temp += ctx.getString(R.string.perm_sys_info) + " ";
            if (hasGetTasks) {
                temp += ctx.getString(R.string.perm_sys_info_runningapps);
            }
            if (hasGetPackageSize) {
                if (hasGetTasks) {
                    temp += " " + ctx.getString(R.string.perm_and) + " ";
                }
                temp += ctx.getString(R.string.perm_sys_info_packages);
            }
            temp += ", ";
        }
        if (permissions.contains("android.permission.KILL_BACKGROUND_PROCESSES")) {
            temp += ctx.getString(R.string.perm_sys_kill_processes) + ", ";
        }
        if (permissions.contains("android.permission.CLEAR_APP_CACHE")) {
            temp += ctx.getString(R.string.perm_sys_clear_cache) + ", ";
        }
        // - separazione degli elementi per comodita'
        if (!temp.equals("")) {
            // Each item was added with a trailing ", ". This drops the last separator, then turns
            // the final remaining ", " into the localised "and". For example "A, B, C, " becomes
            // "A, B, C" and then "A, B and C". With a single item there is no ", " left, so no
            // "and" is added.
            temp = temp.substring(0, temp.lastIndexOf(", "));
            if (temp.lastIndexOf(", ") != -1) {
                temp = temp.substring(0, temp.lastIndexOf(", ")) + " " + ctx.getString(R.string.perm_and) + " " + temp.substring(temp.lastIndexOf(", ") + 2);
            }
            temp = Character.toUpperCase(temp.charAt(0)) + temp.substring(1);
            out += prefix + temp + suffix;
        }

        // UTENTE
        if (permissions.contains("android.permission.ADD_VOICEMAIL")) {
            out += prefix + ctx.getString(R.string.perm_user_voicemail) + suffix;
        }
        if (permissions.contains("android.permission.CHANGE_CONFIGURATION") ||
                permissions.contains("android.permission.WRITE_SETTINGS") ||
                permissions.contains("android.permission.WRITE_SYNC_SETTINGS")) {
            out += prefix + ctx.getString(R.string.perm_sys_edit) + suffix;
        }
        temp = "";
        // - almeno 1 tra MANAGE_ACCOUNTS e GET_ACCOUNTS
        if (permissions.contains("android.permission.MANAGE_ACCOUNTS")) {
            temp = ctx.getString(R.string.perm_user_accounts_list_manage) + ", ";
        }
        if (permissions.contains("android.permission.GET_ACCOUNTS")) {
            temp += ctx.getString(R.string.perm_user_accounts_list_access) + ", ";
        }
        // - separazione degli elementi per comodita'
        if (!temp.equals("")) {
            // The group label is appended before the "and" step, so it follows the whole list. For
            // example "M, G, " becomes "M, G L" and then "M and G L". USE_CREDENTIALS is appended
            // only after this join, so it never takes part in the "and".
            temp = temp.substring(0, temp.lastIndexOf(", ")) + " " + ctx.getString(R.string.perm_user_accounts_list);
            if (temp.lastIndexOf(", ") != -1) {
                temp = temp.substring(0, temp.lastIndexOf(", ")) + " " + ctx.getString(R.string.perm_and) + " " + temp.substring(temp.lastIndexOf(", ") + 2);
            }
            // - opzionale
            if (permissions.contains("android.permission.USE_CREDENTIALS")) {
                temp += " " + ctx.getString(R.string.perm_user_accounts_list_use);
            }
            temp = Character.toUpperCase(temp.charAt(0)) + temp.substring(1);
            out += prefix + temp + suffix;
        } else if (permissions.contains("android.permission.USE_CREDENTIALS")) {
            temp += ctx.getString(R.string.perm_user_accounts_use);
            out += prefix + temp + suffix;
        }
        if (permissions.contains("android.permission.VIBRATE")) {
            out += prefix + ctx.getString(R.string.perm_device_vibrate) + suffix;
        }

        // Drops exactly one trailing character. This removes the whole suffix only when the suffix
        // is a single character such as "\n". With an empty result nothing is removed.
        if (!out.equals("")) { // rimozione dell'ultimo invii a capo
            out = out.substring(0, out.length() - 1);
        }

        return out;
    }

    /**
     * Ritorna la lista dei permessi contenuti nell'applicazione sotto forma di stringa separati in
     * base ai caratteri in input.
     * Inoltre la stringa viene costruita con il solo supporto per i permessi considerati pericolosi.
     *
     * @param ctx    Contesto dell'applicazione.
     * @param prefix Carattere separatore utilizzato come prefisso.
     * @param suffix Carattere separatore utilizzato come suffisso.
     * @return       Lista dei permessi sotto forma di stringa.
     */
    public String getReadableDangerousPermissionsString(Context ctx, String prefix, String suffix) {
        String out = "";

        // PHONE
        String temp = "";

        // Either call permission yields the same text, added once.
        if (permissions.contains("android.permission.CALL_PHONE")) {
            temp = ctx.getString(R.string.perm_device_phone_calls_initiate) + ", ";
        } else if (permissions.contains("android.permission.CALL_PRIVILEGED")) {
            temp = ctx.getString(R.string.perm_device_phone_calls_initiate) + ", ";
        }
        // PROCESS_OUTGOING_CALLS adds three items. READ_CALL_LOG adds only monitoring, and only
        // when PROCESS_OUTGOING_CALLS is absent.
        if (permissions.contains("android.permission.PROCESS_OUTGOING_CALLS")) {
            temp += ctx.getString(R.string.perm_device_phone_calls_monitor) + ", " + ctx.getString(R.string.perm_device_phone_calls_modify) + ", " + ctx.getString(R.string.perm_device_phone_calls_abort) + ", ";
        } else if (permissions.contains("android.permission.READ_CALL_LOG")) {
            temp += ctx.getString(R.string.perm_device_phone_calls_monitor) + ", ";
        }
        // - separazione degli elementi per comodita'
        if (!temp.equals("")) {
            // The group label is appended before the "and" step, so it follows the whole list, as
            // in "A, B, " becoming "A and B L".
            temp = temp.substring(0, temp.lastIndexOf(", ")) + " " + ctx.getString(R.string.perm_device_phone_calls);
            if (temp.lastIndexOf(", ") != -1) {
                temp = temp.substring(0, temp.lastIndexOf(", ")) + " " + ctx.getString(R.string.perm_and) + " " + temp.substring(temp.lastIndexOf(", ") + 2);
            }
            temp = Character.toUpperCase(temp.charAt(0)) + temp.substring(1);
            out += prefix + temp + suffix;
        }

        // SMS
        temp = "";

        if (permissions.contains("android.permission.SEND_SMS")) {
            temp += ctx.getString(R.string.perm_device_sms_send) + ", ";
        }
        if (permissions.contains("android.permission.RECEIVE_SMS") || permissions.contains("android.permission.RECEIVE_MMS")) {
            temp += ctx.getString(R.string.perm_device_sms_receive) + ", ";
        }
        if (permissions.contains("android.permission.READ_SMS")) {
            temp += ctx.getString(R.string.perm_device_sms_read) + ", ";
        }
        if (permissions.contains("android.permission.WRITE_SMS")) {
            temp += ctx.getString(R.string.perm_device_sms_write) + ", ";
        }
        // - separazione degli elementi per comodita'
        if (!temp.equals("")) {
            // Same join as the phone group. The label follows the list and the final separator
            // becomes "and".
            temp = temp.substring(0, temp.lastIndexOf(", ")) + " " + ctx.getString(R.string.perm_device_sms);
            if (temp.lastIndexOf(", ") != -1) {
                temp = temp.substring(0, temp.lastIndexOf(", ")) + " " + ctx.getString(R.string.perm_and) + " " + temp.substring(temp.lastIndexOf(", ") + 2);
            }
            temp = Character.toUpperCase(temp.charAt(0)) + temp.substring(1);
            out += prefix + temp + suffix;
        }

        // INTERNET
        if (permissions.contains("android.permission.INTERNET")) {
            out += prefix + ctx.getString(R.string.perm_net_internet) + suffix;
        }
        if (permissions.contains("android.permission.CHANGE_NETWORK_STATE")) {
            out += prefix + ctx.getString(R.string.perm_net_network_change) + " " + ctx.getString(R.string.perm_net_network) + suffix;
        }
        if (permissions.contains("android.permission.CHANGE_WIFI_STATE")) {
            out += prefix + ctx.getString(R.string.perm_net_network_change) + " " + ctx.getString(R.string.perm_net_wifi) + suffix;
        }

        // BLUETOOTH
        temp = "";

        boolean hasAdmin = false;
        boolean hasBluetooth = false;

        if (permissions.contains("android.permission.BLUETOOTH_ADMIN") ||
            permissions.contains("android.permission.BLUETOOTH_PRIVILEGED")) {
            hasAdmin = true;
        }
        if (permissions.contains("android.permission.BLUETOOTH")) {
            hasBluetooth = true;
        }

        // Two fixed items are joined directly with "and", without the comma list, then capitalised
        // and followed by the Bluetooth label.
        if (hasAdmin || hasBluetooth) {
            if (hasAdmin) {
                temp += ctx.getString(R.string.perm_bluetooth_pair);
            }
            if (hasBluetooth) {
                if (hasAdmin) {
                    temp += " " + ctx.getString(R.string.perm_and) + " ";
                }
                temp += ctx.getString(R.string.perm_bluetooth_connect);
            }
            temp = Character.toUpperCase(temp.charAt(0)) + temp.substring(1) + " " + ctx.getString(R.string.perm_bluetooth);
            out += prefix + temp + suffix;
        }

        // NFC
        if (permissions.contains("android.permission.NFC")) {
            out += prefix + ctx.getString(R.string.perm_nfc_send) + suffix;
        }

        // POSIZIONE
        temp = "";

        if (permissions.contains("android.permission.ACCESS_COARSE_LOCATION")) {
            temp += ctx.getString(R.string.perm_location_coarse) + ", ";
        }
        if (permissions.contains("android.permission.ACCESS_FINE_LOCATION")) {
            temp += ctx.getString(R.string.perm_location_fine) + ", ";
        }
        if (permissions.contains("android.permission.LOCATION_HARDWARE")) {
            temp += ctx.getString(R.string.perm_location_hardware) + ", ";
        }
        // - separazione degli elementi per comodita'
        if (!temp.equals("")) {
            // The access label goes in front and the location label at the end before the "and"
            // step. For example "C, F, " becomes "X C, F Y" and then "X C and F Y". No
            // capitalisation is applied because the text starts with a resource string.
            temp = ctx.getString(R.string.perm_location_access) + " " +
                    temp.substring(0, temp.lastIndexOf(", ")) + " " +
                    ctx.getString(R.string.perm_location);
            if (temp.lastIndexOf(", ") != -1) {
                temp = temp.substring(0, temp.lastIndexOf(", ")) + " " + ctx.getString(R.string.perm_and) + " " + temp.substring(temp.lastIndexOf(", ") + 2);
            }
            out += prefix + temp + suffix;
        }

        // AUDIO
        temp = "";

        // Either audio capture permission yields one recording entry.
        if (permissions.contains("android.permission.RECORD_AUDIO")) {
            temp += ctx.getString(R.string.perm_audio_record) + ", ";
        } else if (permissions.contains("android.permission.CAPTURE_AUDIO_OUTPUT")) {
            temp += ctx.getString(R.string.perm_audio_record) + ", ";
        }
        if (permissions.contains("android.permission.MODIFY_AUDIO_SETTINGS")) {
            temp += ctx.getString(R.string.perm_audio_edit) + ", ";
        }
        // - separazione degli elementi per comodita'
        if (!temp.equals("")) {
            temp = temp.substring(0, temp.lastIndexOf(", "));
            if (temp.lastIndexOf(", ") != -1) {
                temp = temp.substring(0, temp.lastIndexOf(", ")) + " " + ctx.getString(R.string.perm_and) + " " + temp.substring(temp.lastIndexOf(", ") + 2);
            }
            temp = Character.toUpperCase(temp.charAt(0)) + temp.substring(1);
            out += prefix + temp + suffix;
        }

        // CAMERA
        if (permissions.contains("android.permission.CAMERA")) {
            out += prefix + ctx.getString(R.string.perm_camera) + suffix;
        }

        // INFORMAZIONI UTENTE
        temp = "";

        if (permissions.contains("com.android.browser.permission.READ_HISTORY_BOOKMARKS")) {
            temp += ctx.getString(R.string.perm_user_info_history) + ", ";
        }
        if (permissions.contains("android.permission.READ_CONTACTS")) {
            temp += ctx.getString(R.string.perm_user_info_contacts) + ", ";
        }
        if (permissions.contains("android.permission.READ_CALENDAR")) {
            temp += ctx.getString(R.string.perm_user_info_calendar) + ", ";
        }
        if (permissions.contains("android.permission.READ_SOCIAL_STREAM")) {
            temp += ctx.getString(R.string.perm_user_info_social) + ", ";
        }
        if (permissions.contains("android.permission.READ_LOGS")) {
            temp += ctx.getString(R.string.perm_user_info_logs) + ", ";
        }
        if (permissions.contains("android.permission.READ_PROFILE")) {
            temp += ctx.getString(R.string.perm_user_info_profile) + ", ";
        }
        // - separazione degli elementi per comodita'
        if (!temp.equals("")) {
            // The leading label comes from a resource, so this group is not capitalised. Items are
            // joined the same way, for example "H, C, K, " becomes "L H, C and K".
            temp = ctx.getString(R.string.perm_user_info) + " " +
                    temp.substring(0, temp.lastIndexOf(", "));
            if (temp.lastIndexOf(", ") != -1) {
                temp = temp.substring(0, temp.lastIndexOf(", ")) + " " + ctx.getString(R.string.perm_and) + " " + temp.substring(temp.lastIndexOf(", ") + 2);
            }
            out += prefix + temp + suffix;
        }

        // ARCHIVIAZIONE
        temp = "";

        // Write access is shown instead of read access when both are declared. Read appears only
        // without write.
        if (permissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            temp += ctx.getString(R.string.perm_storage_write) + ", ";
        } else if (permissions.contains("android.permission.READ_EXTERNAL_STORAGE")) {
            temp += ctx.getString(R.string.perm_storage_read) + ", ";
        }
        if (permissions.contains("android.permission.MOUNT_UNMOUNT_FILESYSTEMS")) {
            temp += ctx.getString(R.string.perm_storage_fs_mount) + ", ";
        }
        if (permissions.contains("android.permission.MOUNT_FORMAT_FILESYSTEMS")) {
            temp += ctx.getString(R.string.perm_storage_fs_format) + ", ";
        }
        // - separazione degli elementi per comodita'
        if (!temp.equals("")) {
            // The storage label follows the list, then the last separator becomes "and" and the
            // first letter is capitalised.
            temp = temp.substring(0, temp.lastIndexOf(", ")) + " " + ctx.getString(R.string.perm_storage);
            if (temp.lastIndexOf(", ") != -1) {
                temp = temp.substring(0, temp.lastIndexOf(", ")) + " " + ctx.getString(R.string.perm_and) + " " + temp.substring(temp.lastIndexOf(", ") + 2);
            }
            temp = Character.toUpperCase(temp.charAt(0)) + temp.substring(1);
            out += prefix + temp + suffix;
        }

        // SISTEMA
        if (permissions.contains("android.permission.DISABLE_KEYGUARD")) {
            out += prefix + ctx.getString(R.string.perm_sys_keyguard) + suffix;
        }
        if (permissions.contains("android.permission.WAKE_LOCK")) {
            out += prefix + ctx.getString(R.string.perm_sys_wakelock) + suffix;
        }

        // Drops exactly one trailing character, which is the whole suffix only when the suffix is
        // one character long. An empty result is returned unchanged.
        if (!out.equals("")) { // rimozione dell'ultimo invii a capo
            out = out.substring(0, out.length() - 1);
        }

        return out;
    }

    /**
     * Imposta la lista delle stringe contenenti i permessi dell'applicazione a partire da un oggetto di tipo PackageInfo.
     *
     * @param pi     Contiene le informazioni relative al package.
     */
    private void setPermissions(PackageInfo pi) {
        // - permessi
        if(pi.requestedPermissions != null) {
            // Clearing first keeps repeated loads, from a constructor followed by
            // loadAdditionalInformation, from duplicating entries. When requestedPermissions is
            // null the previous list is kept as it is.
            permissions.clear();
            Collections.addAll(permissions, pi.requestedPermissions);
        }
    }

    // - SERVICES

    /**
     * Restituisce l'attributo del model.
     *
     * @return numero di servizi dell'applicazione
     */
    public Integer getServices() {
        return services;
    }

    /**
     * Imposta l'attributo del model riguardante i servizi dell'applicazione.
     *
     * @param pi     Contiene le informazioni relative al package.
     */
    private void setServices(PackageInfo pi) {
        // A null services array keeps the previous count, 0 by default.
        if (pi.services != null) {
            this.services = pi.services.length;
        }
    }

    // - AUTHOR

    /**
     * Imposta l'autore dell'applicazione a partire dall'oggetto PackageInfo.
     *
     * @param pi     Contiene le informazioni relative al package.
     */
    public void setAuthor(PackageInfo pi) {
        // Always replaces the author with one built from this PackageInfo, even when an author was
        // already set.
        author = new Author(pi);
    }

    /**
     * Restituisce l'autore dell'applicazione.
     *
     * @return autore dell'applicazione
     */
    public Author getAuthor() {
        return author;
    }


    @Override
    public int describeContents() {
        // 0 because nothing written here is a file descriptor.
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back in the same order, so
     * adding, removing or reordering a field here needs the same change there. The icon is never
     * written, so an unparcelled instance has a null icon until loadAppIcon is called. The hashes
     * are written so the receiving side does not hash the APK again.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(version);
        out.writeString(packageName);
        out.writeLong(size);
        out.writeInt(uid);
        out.writeString(dir);
        out.writeString(installTime);
        out.writeString(updateTime);
        out.writeString(installationMarket[0]);
        out.writeString(installationMarket[1]);
        out.writeStringList(permissions);
        out.writeInt(services);
        out.writeString(md5);
        out.writeString(sha256);
        out.writeParcelable(author, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }
}
