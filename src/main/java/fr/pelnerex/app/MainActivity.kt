/*
 * Starts the app from a launch or a share intent, builds the shared services and view model once,
 * and then shows either the login screen or the navigated app, with an update banner above both.
 * Navigation is a single remembered Screen value in AppNav, not a back stack. The section, drawer
 * highlight and top bar are all derived from that value. AppContent draws the current screen and
 * reports each destination back through setScreen. Back uses isSubScreen to decide whether to step
 * in and parentOf to pick the target, so the target comes from the hierarchy rather than from
 * history. Screens share data through the one AppViewModel instance passed everywhere.
 */
package fr.pelnerex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own beyond handing an optional shared stream URI to the Compose tree.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Capture a stream URI shared via the Android share sheet (ACTION_SEND
        // + EXTRA_STREAM from another app).
        val sharedUri: Uri? = when (intent?.action) {
            // The extra is read as a generic Parcelable and then safe-cast, so a missing extra or
            // a non-Uri payload yields null instead of throwing. Any other action, including a
            // null action on a plain launcher start, also gives null.
            Intent.ACTION_SEND ->
                intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            else -> null
        }
        // The captured URI goes to AppRoot unchanged, and AppRoot passes it down to AppNav and
        // AppContent, where a non-null value selects Capture as the first screen and prefills it.
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    AppRoot(sharedUri)
                }
            }
        }
    }
}

@Composable
fun AppRoot(initialPhotoUri: Uri? = null) {
    val context = LocalContext.current
    // Each dependency is wrapped in remember so it is built once while AppRoot stays in
    // composition and is shared by every screen. The API client and the view model receive the
    // same TokenStore instance.
    val tokenStore = remember { TokenStore(context) }
    val api = remember { ApiClient(tokenStore) }
    // Both caches use the same class but are keyed by different names, so calibre and manufacturer
    // lists are stored apart.
    val calibreCache = remember { StringListCache(context, "calibres") }
    val fabricantCache = remember { StringListCache(context, "manufacturers") }
    val schemaCache = remember { SchemaCache(context) }
    // remember does not outlive the activity, so if the activity is recreated the view model and
    // all its state are built again from scratch.
    val vm = remember { AppViewModel(tokenStore, api, calibreCache, fabricantCache, schemaCache) }
    // Vérifie au démarrage, avant même la connexion, si une version plus récente existe.
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once when AppRoot enters composition, not on every
        // recomposition. The installed code comes from appVersionCode, which falls back to
        // Long.MAX_VALUE when unreadable.
        vm.checkForUpdate(appVersionCode(context))
    }
    // updateInfo is read on each recomposition; after dismissUpdate it is read again, and the
    // banner disappears as soon as it is null.
    Column {
        // Le bandeau reste affiché, connecté ou non, jusqu'à « Plus tard ».
        vm.updateInfo?.let { UpdateBanner(it) { vm.dismissUpdate() } }
        // Toggling loggedIn swaps whole subtrees. On logout AppNav leaves composition and its
        // remembered screen is discarded, so the next login starts again from its initial screen,
        // which is Capture again if a shared photo URI was received.
        if (!vm.loggedIn) {
            LoginScreen(vm)
        } else {
            AppNav(vm, initialPhotoUri)
        }
    }
}

/** Section (tiroir) à laquelle appartient un écran. */
fun Screen.section(): Section = when (this) {
    // Maps every screen to its drawer section. With no else branch, the compiler rejects a new
    // Screen subtype until it is assigned a section here. For example, Fiche(armId, name) gives
    // ARMES whatever its arguments.
    Screen.Landing -> Section.LANDING
    Screen.ArmesHome, Screen.Capture, Screen.IdentifyForm,
    is Screen.Results, is Screen.Fiche, Screen.ArmManual -> Section.ARMES
    Screen.MunitionsHome, Screen.MunitionsSearch, Screen.MunitionManual,
    is Screen.MunitionFiche, Screen.MunitionIdentify, Screen.MunitionScanBook -> Section.MUNITIONS
    Screen.AlimentationHome, Screen.Alimentation -> Section.ALIMENTATION
    is Screen.Manufrance -> Section.MANUFRANCE
    Screen.DoctrineQa -> Section.DOCTRINE
    Screen.ChangePassword -> Section.ACCOUNT
    // TicketCreate is matched in its own branch but lands in the same TICKETS section, even when
    // it is reached from the arms assistant or an arm fiche.
    Screen.TicketsList, is Screen.TicketDetail, is Screen.TicketFiche,
        is Screen.TicketAssistant, is Screen.TicketCompare -> Section.TICKETS
    is Screen.TicketCreate -> Section.TICKETS
    // Admin drill-down screens carrying arguments (a bucket or a check id) stay in ADMIN, so the
    // drawer keeps the admin entry highlighted.
    Screen.AdminHome, Screen.AdminRgaDivergence, Screen.AdminCoherenceAudit,
    Screen.AdminHuonConflicts, Screen.AdminLivreAudit,
    is Screen.AdminRgaDivergenceBucket, is Screen.AdminCoherenceFindings -> Section.ADMIN
}

/**
 * Like section() and home(), this covers every Section value without an else, so a new section
 * must be added to all three.
 */
fun Section.title(): String = when (this) {
    Section.LANDING -> "PelneRex"
    Section.ARMES -> "Armes"
    Section.MUNITIONS -> "Munitions"
    Section.ALIMENTATION -> "Système d'alimentation"
    Section.MANUFRANCE -> "Catalogue Manufrance 1900"
    Section.DOCTRINE -> "Q&A doctrinaire"
    Section.TICKETS -> "Mes signalements"
    Section.ACCOUNT -> "Mon compte"
    Section.ADMIN -> "Administration"
}

/** Écran d'accueil d'une section (entrée du tiroir). */
fun Section.home(): Screen = when (this) {
    // Drawer entry points. Manufrance is built with no argument here, unlike the path from
    // FicheScreen, which passes the arm name as its initial query.
    Section.LANDING -> Screen.Landing
    Section.ARMES -> Screen.ArmesHome
    Section.MUNITIONS -> Screen.MunitionsHome
    Section.ALIMENTATION -> Screen.AlimentationHome
    Section.MANUFRANCE -> Screen.Manufrance()
    Section.DOCTRINE -> Screen.DoctrineQa
    Section.TICKETS -> Screen.TicketsList
    // Account has one screen, the same one that a pending mustChangePassword forces.
    Section.ACCOUNT -> Screen.ChangePassword
    Section.ADMIN -> Screen.AdminHome
}

/**
 * Because screen is one value and not a history, Back always goes to parentOf's target. For
 * example, opening an arm from the admin findings list and pressing Back leads to Results with the
 * last search query, not back to the findings.
 */
@Composable
fun AppNav(vm: AppViewModel, initialPhotoUri: Uri?) {
    // Écran courant + section + menu latéral. Le bouton Retour remonte au parent
    // hiérarchique (cf. parentOf).
    // Une photo partagée à l'app ouvre directement la capture (identification par photo).
    var screen by remember { mutableStateOf<Screen>(if (initialPhotoUri != null) Screen.Capture else Screen.Landing) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Drawer open and close are suspending calls, so callbacks launch them in this scope, which is
    // tied to AppNav's composition.
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition from screen and never stored, so it cannot drift from the
    // current screen.
    val section = screen.section()

    // Changement de mot de passe exigé : bascule vers l'écran correspondant.
    LaunchedEffect(vm.mustChangePassword) {
        // The effect reruns only when mustChangePassword changes value. If the user leaves
        // ChangePassword while the flag is still true, they are not sent back until the flag
        // flips.
        if (vm.mustChangePassword && screen !is Screen.ChangePassword) {
            screen = Screen.ChangePassword
        }
    }

    // Bouton Retour système : ferme le menu s'il est ouvert, sinon remonte au parent
    // hiérarchique. Hors sous-écran et menu fermé, le Retour reste celui de l'Activity.
    val canBack = isSubScreen(screen) || drawerState.isOpen
    // canBack is recomputed each recomposition. On Landing, for example, the handler is enabled
    // only while the drawer is open, just to close it. Otherwise the press reaches the activity.
    BackHandler(enabled = canBack) {
        if (drawerState.isOpen) {
            scope.launch { drawerState.close() }
        } else {
            // parentOf needs the view model only to rebuild Results with the query kept in
            // identification.
            screen = parentOf(vm, screen)
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Selecting an entry replaces the screen at once and then closes the drawer
                // asynchronously, so the new screen renders during the close animation.
                AppNavDrawerContent(
                    viewModel = vm,
                    section = section,
                    screen = screen,
                    onSelect = { dest ->
                        screen = dest
                        scope.launch { drawerState.close() }
                    },
                    onDeconnexion = { vm.logout() },
                )
            }
        },
    ) {
        Scaffold(
            topBar = {
                AppNavIdentityTopBar(
                    viewModel = vm,
                    section = section,
                    currentScreen = screen,
                    onLogout = { vm.logout() },
                    onOpenMenu = { scope.launch { drawerState.open() } },
                )
            },
        ) { padding ->
            Box(modifier = Modifier.padding(padding).fillMaxSize()) {
                // AppContent holds no navigation state; every move it makes goes through this
                // lambda into the remembered screen.
                AppContent(vm, screen, initialPhotoUri) { screen = it }
            }
        }
    }
}

/** Écrans « profonds » derrière lesquels un Retour remonte au parent hiérarchique. */
private fun isSubScreen(s: Screen): Boolean = s is Screen.ArmesHome ||
    s is Screen.MunitionsHome || s is Screen.AlimentationHome ||
    s is Screen.Capture || s is Screen.Results || s is Screen.Fiche ||
    s is Screen.IdentifyForm || s is Screen.ArmManual || s is Screen.MunitionsSearch ||
    s is Screen.MunitionFiche || s is Screen.MunitionManual || s is Screen.MunitionIdentify ||
    s is Screen.MunitionScanBook || s is Screen.Alimentation ||
    s is Screen.AdminRgaDivergence || s is Screen.AdminCoherenceAudit ||
    s is Screen.AdminHuonConflicts || s is Screen.AdminLivreAudit ||
    s is Screen.AdminRgaDivergenceBucket || s is Screen.AdminCoherenceFindings ||
    s is Screen.TicketDetail || s is Screen.TicketCreate || s is Screen.TicketFiche ||
    s is Screen.TicketAssistant || s is Screen.TicketCompare

/** Écran parent du point de vue de la navigation hiérarchique. */
private fun parentOf(viewModel: AppViewModel, s: Screen): Screen = when (s) {
    is Screen.Fiche -> Screen.Results(viewModel.identification?.searchQuery ?: "")
    is Screen.MunitionFiche -> Screen.MunitionsSearch
    is Screen.MunitionManual -> Screen.MunitionsHome
    is Screen.MunitionIdentify -> Screen.MunitionsSearch
    is Screen.MunitionScanBook -> Screen.MunitionsSearch
    is Screen.MunitionsSearch -> Screen.MunitionsHome
    is Screen.IdentifyForm -> Screen.Capture
    is Screen.ArmManual -> Screen.ArmesHome
    is Screen.Capture -> Screen.ArmesHome
    is Screen.Results -> Screen.Capture
    is Screen.Alimentation -> Screen.AlimentationHome
    // Section homes climb to Landing. Ticket subscreens rebuild TicketDetail with their own
    // ticketId, so Back reopens the same ticket. Any screen without a case falls to Landing
    // through else, though Back only calls this for screens isSubScreen accepts.
    Screen.ArmesHome, Screen.MunitionsHome, Screen.AlimentationHome -> Screen.Landing
    is Screen.AdminRgaDivergence, is Screen.AdminCoherenceAudit,
        is Screen.AdminHuonConflicts, is Screen.AdminLivreAudit -> Screen.AdminHome
    is Screen.AdminRgaDivergenceBucket -> Screen.AdminRgaDivergence
    is Screen.AdminCoherenceFindings -> Screen.AdminCoherenceAudit
    is Screen.TicketDetail -> Screen.TicketsList
    is Screen.TicketCreate -> Screen.ArmesHome
    is Screen.TicketFiche -> Screen.TicketDetail(s.ticketId)
    is Screen.TicketAssistant -> Screen.TicketDetail(s.ticketId)
    is Screen.TicketCompare -> Screen.TicketDetail(s.ticketId)
    else -> Screen.Landing
}

/** Code de version du paquet installé ; Long.MAX_VALUE s'il ne peut être lu. */
fun appVersionCode(context: Context): Long {
    // The two steps are guarded separately. A failed lookup leaves pkg null, the !! below then
    // throws inside the second runCatching, and so every failure path returns Long.MAX_VALUE.
    val pkg = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }.getOrNull()
    return runCatching {
        // longVersionCode exists from API 28 (P) onward. Older systems only expose the int
        // versionCode, which is widened to Long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg!!.longVersionCode
        else @Suppress("DEPRECATION") pkg!!.versionCode.toLong()
    }.getOrElse { Long.MAX_VALUE }
}

/** Bandeau « nouvelle version disponible » : le premier bouton ouvre le lien de l'APK,
 *  le second masque le bandeau. */
@Composable
private fun UpdateBanner(info: ApiClient.AppVersion, onDismiss: () -> Unit) {
    val context = LocalContext.current
    Surface(color = Color(0xFFFFF6DA)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight(1f) lets the text take the width left over by the two buttons.
            Text(
                "Nouvelle version ${info.versionName} disponible",
                modifier = Modifier.weight(1f),
                color = Color(0xFF8A6D00),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The download is delegated to whichever app handles ACTION_VIEW for the apk link. The
            // banner stays visible afterwards, because only the second button dismisses it.
            TextButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apk)))
            }) {
                Text("Télécharger")
            }
            TextButton(onClick = onDismiss) {
                Text("Plus tard")
            }
        }
    }
}

/** Affiche l'écran courant et relie ses actions à la navigation. */
@Composable
fun AppContent(
    vm: AppViewModel,
    screen: Screen,
    initialPhotoUri: Uri?,
    setScreen: (Screen) -> Unit,
) {
    // Each branch turns the screen's arguments into parameters and wires callbacks to setScreen.
    // Several callbacks first set view-model state the next screen reads: openMunition before
    // MunitionFiche, and the pendingMerge fields, copied from the current extraction, before the
    // merge target's fiche. Capture switches to Results only from search's completion callback.
    // ArmManual names the ticket from ctx["arm_model_name"], falling back to a fixed label. A
    // saved manual munition opens its fiche by name with id -1. Ticket creation callbacks are
    // passed as null unless canRaiseTickets.
    when (val s = screen) {

        // ── Entrée générale ──
        is Screen.Landing -> LandingScreen(
            onOpenArmes = { setScreen(Screen.ArmesHome) },
            onOpenMunitions = { setScreen(Screen.MunitionsHome) },
            onOpenAlimentation = { setScreen(Screen.AlimentationHome) },
            freshness = vm.freshness,
        )

        // ── Armes ──
        // ArmesHome : deux cartes d'entrée, vers la recherche (Capture) et vers l'assistant
        // de classement (ArmManual).
        is Screen.ArmesHome -> SectionHomeScreen(
            listOf(
                SectionCard(
                    title = "Rechercher / identifier",
                    description = "Cherche une arme par nom, calibre, photo ou filtres dans le catalogue.",
                    cta = "Ouvrir la recherche",
                    onClick = { setScreen(Screen.Capture) },
                ),
                SectionCard(
                    title = "Assistant de classement",
                    description = "Saisis étape par étape le profil d'une arme absente du catalogue ; les sections non pertinentes pour le type sont masquées.",
                    cta = "Lancer l'assistant",
                    onClick = { setScreen(Screen.ArmManual) },
                ),
            ),
        )
        is Screen.Capture -> CaptureScreen(
            vm,
            pendingImageUri = initialPhotoUri,
            onSearch = { q -> vm.search(q) { setScreen(Screen.Results(q)) } },
            onIdentify = { setScreen(Screen.IdentifyForm) },
        )
        is Screen.IdentifyForm -> IdentifyFormScreen(
            vm,
            onBack = { setScreen(Screen.Capture) },
            onOpenFiche = { label -> setScreen(Screen.Results(label)) },
        )
        // Signalement possible uniquement si le rôle peut créer des tickets.
        is Screen.ArmManual -> ArmManualScreenSwitch(
            vm,
            onBack = { setScreen(Screen.ArmesHome) },
            onResult = if (vm.canRaiseTickets) { { ctx ->
                setScreen(Screen.TicketCreate(ctx, (ctx["arm_model_name"] ?: "(arme personnalisée)").toString()))
            } } else null,
        )

        // ── Tickets (signalement → fiche → relance → comparaison) ──
        is Screen.TicketsList -> TicketsListScreen(
            vm,
            onOpen = { id -> setScreen(Screen.TicketDetail(id)) },
        )
        is Screen.TicketDetail -> TicketDetailScreen(
            vm,
            id = s.ticketId,
            onOpenAssistant = { setScreen(Screen.TicketFiche(s.ticketId)) },
            onRelance = { state -> setScreen(Screen.TicketAssistant(s.ticketId, state)) },
            onOpenComparison = { snapshot -> setScreen(Screen.TicketCompare(s.ticketId, snapshot)) },
        )
        is Screen.TicketFiche -> TicketFicheScreen(vm)
        is Screen.TicketCompare -> TicketCompareScreen(
            vm,
            snapshot = s.context,
        )
        // Relance : l'assistant de classement repart de l'état enregistré du ticket.
        is Screen.TicketAssistant -> ArmManualScreenV2(
            vm,
            onBack = { setScreen(Screen.TicketDetail(s.ticketId)) },
            resumeState = s.state,
        )
        is Screen.TicketCreate -> TicketCreateScreen(
            vm,
            context = s.context,
            armName = s.armName,
            onCreated = { id -> setScreen(Screen.TicketDetail(id)) },
        )
        is Screen.Results -> ResultsScreen(
            vm,
            s.query,
            { setScreen(Screen.Capture) },
            { armId, name ->
                val today = LocalDate.now().toString()
                // classify receives the arm id and the local date as an ISO string (yyyy-MM-dd).
                // The admin bucket and findings lists use the same pair of calls to open an arm.
                vm.classify(armId, today)
                // Unlike Capture's search, which switches only from its completion callback,
                // classify is given no callback here, so Fiche is shown right after the call
                // returns.
                setScreen(Screen.Fiche(armId, name))
            },
        )
        is Screen.Fiche -> FicheScreen(
            vm,
            s.armId,
            s.name,
            { setScreen(Screen.Results(vm.identification?.searchQuery ?: "")) },
            { setScreen(Screen.Manufrance(s.name)) },
            if (vm.canRaiseTickets) { { ctx -> setScreen(Screen.TicketCreate(ctx, s.name)) } } else null,
        )

        // ── Munitions ──
        is Screen.MunitionsHome -> SectionHomeScreen(
            listOf(
                SectionCard(
                    title = "Rechercher / identifier",
                    description = "Cherche une munition par calibre ou photo (cartouche / boîte).",
                    cta = "Ouvrir la recherche",
                    onClick = { setScreen(Screen.MunitionsSearch) },
                ),
                SectionCard(
                    title = "Assistant — saisie manuelle",
                    description = "Saisis les caractéristiques d'une munition absente du catalogue pour obtenir son classement.",
                    cta = "Lancer l'assistant",
                    onClick = { setScreen(Screen.MunitionManual) },
                ),
            ),
        )
        // Recherche / consultation du catalogue munitions ; Retour revient à l'accueil munitions.
        is Screen.MunitionsSearch -> MunitionsHomeScreen(
            vm,
            onBack = { setScreen(Screen.MunitionsHome) },
            onOpenMunition = { id, nom ->
                vm.openMunition(id)
                setScreen(Screen.MunitionFiche(id, nom))
            },
            onManual = { setScreen(Screen.MunitionManual) },
            onIdentify = { setScreen(Screen.MunitionIdentify) },
            onScanBook = { setScreen(Screen.MunitionScanBook) },
        )
        is Screen.MunitionIdentify -> MunitionIdentifyScreen(
            vm,
            onBack = { setScreen(Screen.MunitionsSearch) },
            onAccept = { id, nom ->
                vm.openMunition(id)
                setScreen(Screen.MunitionFiche(id, nom))
            },
        )
        is Screen.MunitionScanBook -> MunitionScanBookScreen(
            vm,
            onBack = { setScreen(Screen.MunitionsSearch) },
            onAccept = { id, nom ->
                vm.openMunition(id)
                setScreen(Screen.MunitionFiche(id, nom))
            },
        )
        is Screen.MunitionFiche -> MunitionFicheScreen(
            vm,
            id = s.munitionId,
            fallback = s.name,
            onBack = { setScreen(Screen.MunitionsSearch) },
        )
        is Screen.MunitionManual -> MunitionManualScreen(
            vm,
            onBack = { setScreen(Screen.MunitionsHome) },
            // Enregistrée : ouvre la fiche par son nom, sans identifiant (-1).
            onSaved = { name ->
                setScreen(Screen.MunitionFiche(-1, name))
            },
            // Fusion avec une cartouche existante : prépare la fusion puis bascule vers la
            // fiche munition cible.
            onMerged = { id, name ->
                vm.pendingMergeExtraction = vm.munitionFicheExtraction?.extraction
                vm.pendingMergeImageToken = vm.munitionFicheExtraction?.imageToken
                vm.pendingMergeMunitionId = id
                vm.pendingMergeReport = null
                vm.openMunition(id)
                setScreen(Screen.MunitionFiche(id, name))
            },
        )

        // ── Alimentation ──
        is Screen.AlimentationHome -> SectionHomeScreen(
            listOf(
                SectionCard(
                    title = "Calculateur — saisie manuelle",
                    description = "Saisis le contexte d'arme cible, le mode, la percussion et la capacité pour obtenir le classement R.311-2 d'un chargeur.",
                    cta = "Lancer le calculateur",
                    onClick = { setScreen(Screen.Alimentation) },
                ),
            ),
        )
        is Screen.Alimentation -> AlimentationScreen(
            vm,
            onBack = { setScreen(Screen.AlimentationHome) },
        )

        // ── Catalogue et outils ──
        is Screen.Manufrance -> ManufranceScreen(
            vm,
            initialQuery = s.initialQuery,
            onBack = { setScreen(Screen.ArmesHome) },
        )
        is Screen.ChangePassword -> ChangePasswordScreen(vm)
        is Screen.DoctrineQa -> DoctrineQaScreen(vm)

        // ── Administration ──
        is Screen.AdminHome -> AdminHomeScreen(
            onRgaDivergence = { setScreen(Screen.AdminRgaDivergence) },
            onCoherenceAudit = { setScreen(Screen.AdminCoherenceAudit) },
            onHuonConflicts = { setScreen(Screen.AdminHuonConflicts) },
            onLivreAudit = { setScreen(Screen.AdminLivreAudit) },
        )
        is Screen.AdminRgaDivergence -> AdminRgaDivergenceScreen(
            vm,
            onOpenBucket = { rga, moteur ->
                setScreen(Screen.AdminRgaDivergenceBucket(rga, moteur))
            },
        )
        is Screen.AdminRgaDivergenceBucket -> AdminRgaDivergenceBucketScreen(
            vm,
            rga = s.rga,
            moteur = s.moteur,
            onOpenArme = { armId, nom ->
                val today = LocalDate.now().toString()
                vm.classify(armId, today)
                setScreen(Screen.Fiche(armId, nom))
            },
        )
        is Screen.AdminCoherenceAudit -> AdminCoherenceAuditScreen(
            vm,
            onOpenCheck = { checkId, label ->
                setScreen(Screen.AdminCoherenceFindings(checkId, label))
            },
        )
        is Screen.AdminCoherenceFindings -> AdminCoherenceFindingsScreen(
            vm,
            checkId = s.checkId,
            label = s.label,
            onOpenArme = { armId, nom ->
                val today = LocalDate.now().toString()
                vm.classify(armId, today)
                setScreen(Screen.Fiche(armId, nom))
            },
        )
        is Screen.AdminHuonConflicts -> AdminHuonConflictsScreen(vm)
        is Screen.AdminLivreAudit -> AdminLivreAuditScreen(
            vm,
            onOpenMunition = { id, nom ->
                vm.openMunition(id)
                setScreen(Screen.MunitionFiche(id, nom))
            },
        )
    }
}
