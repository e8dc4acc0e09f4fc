/*
 * Builds the navigation chrome around the signed-in account. visibleSections filters the Section
 * entries by the view model's flags. The drawer shows one item per allowed section, plus a logout
 * item. The top bar shows the current section title, the account email and a readable role. Both
 * composables read the same AppViewModel and hold no state of their own; they report clicks only
 * through their callbacks, so the caller owns navigation and logout.
 */
package fr.pelnerex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Sections que le compte connecté peut ouvrir, dans l'ordre du tiroir. */
fun visibleSections(vm: AppViewModel): List<Section> = when {
    // Changement de mot de passe exigé : seul « Mon compte » reste accessible.
    vm.mustChangePassword -> listOf(Section.ACCOUNT)
    else -> Section.entries.filter { s ->
        when (s) {
            Section.ADMIN -> vm.isAdmin()
            // An account that can only raise tickets and one that can only manage them both see
            // the tickets section.
            Section.TICKETS -> vm.canRaiseTickets || vm.canManageTickets
            else -> true
        }
    }
}

/** Tiroir : une entrée par section permise (la courante en surbrillance), puis Déconnexion. */
@Composable
fun AppNavDrawerContent(
    viewModel: AppViewModel,
    section: Section,
    screen: Screen,
    onSelect: (Screen) -> Unit,
    onDeconnexion: () -> Unit,
) {
    // Scrolling keeps the logout item reachable when the section list is taller than the drawer.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
        Text(
            "PelneRex",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(12.dp),
        )
        // Selection compares sections, not screens, so any screen inside the current section keeps
        // its entry highlighted. A click always opens that section's home screen, not the screen
        // last shown.
        visibleSections(viewModel).forEach { s ->
            NavigationDrawerItem(
                label = { Text(if (s == Section.LANDING) "Accueil" else s.title()) },
                selected = s == section,
                onClick = { onSelect(s.home()) },
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // Logout sits after the divider, outside the filtered list, so it still shows when a
        // required password change leaves only the account section.
        NavigationDrawerItem(label = { Text("Déconnexion") }, selected = false, onClick = onDeconnexion)
    }
}

/**
 * Maps the three known role codes to French labels; any other code is shown unchanged.
 */
private fun roleLabel(role: String) = when (role) {
    "admin" -> "Administrateur"
    "expert" -> "Expert"
    "user" -> "Utilisateur"
    else -> role
}

/** Barre du haut : menu, titre de la section, compte connecté et son rôle. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppNavIdentityTopBar(
    viewModel: AppViewModel,
    section: Section,
    currentScreen: Screen,
    onLogout: () -> Unit,
    onOpenMenu: () -> Unit,
) {
    TopAppBar(
        navigationIcon = {
            IconButton(onClick = onOpenMenu) { Icon(Icons.Filled.Menu, contentDescription = "Menu") }
        },
        title = {
            Column {
                Text(section.title(), style = MaterialTheme.typography.titleMedium)
                // Second line of the title: the email, then the role label, which falls back to
                // the raw role code.
                Text(
                    "${viewModel.currentEmail} · ${roleLabel(viewModel.currentRole)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        actions = {
            IconButton(onClick = onLogout) {
                Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Se déconnecter")
            }
        },
    )
}
