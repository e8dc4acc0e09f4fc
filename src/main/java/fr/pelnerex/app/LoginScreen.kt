/*
 * Holds the account screens: sign-in, a reusable masked password field, and the password change
 * form. Both forms keep their input in rememberSaveable strings, reject blanks locally, and then
 * pass the work to vm.login or vm.changePassword. The view model's loading flag disables the
 * submit button. When vm.mustChangePassword is set, the change form hides the current-password
 * field and sends null in its place. Validation messages on the change form are kept in local
 * state rather than in vm.error.
 */
package fr.pelnerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Connexion : e-mail + mot de passe ; l'erreur du serveur (ou de session expirée) s'affiche ici. */
@Composable
fun LoginScreen(vm: AppViewModel) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("PelneRex", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(
            "Classification réglementaire des armes, munitions et systèmes d'alimentation — accès réservé aux comptes autorisés.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("E-mail") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        PasswordField("Mot de passe", password) { password = it }
        // A local blank check writes vm.error, so it appears where server errors appear. The email
        // is trimmed but the password is sent as typed, so spaces count. The success callback does
        // nothing on this screen.
        Button(
            onClick = {
                if (email.isBlank() || password.isBlank()) vm.error = "Renseigne l'e-mail et le mot de passe."
                else vm.login(email.trim(), password) {}
            },
            enabled = !vm.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            BusyLabel(vm.loading, "Connexion…", "Se connecter")
        }
        vm.error?.let {
            Text("Erreur : $it", color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
fun PasswordField(label: String, value: String, onChange: (String) -> Unit) {
    // Masks the input and asks for a password keyboard. It is shared by the login and password
    // change forms.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Changement de mot de passe (« Mon compte »). Tant que le serveur l'exige, l'ancien mot de passe
 * n'est pas demandé et le tiroir ne propose que cet écran.
 */
@Composable
fun ChangePasswordScreen(vm: AppViewModel) {
    var oldPassword by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    var done by rememberSaveable { mutableStateOf(false) }
    // Form checks stay on this screen (vm.error would follow the user to the next one).
    var problem by rememberSaveable { mutableStateOf<String?>(null) }
    // Read on every recomposition, so the form follows the view model's flag.
    val forced = vm.mustChangePassword
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Compte : ${vm.currentEmail}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // When forced, the current-password field is hidden. Any text left in oldPassword is not
        // sent, because takeIf returns null.
        if (forced) {
            Text(
                "Un nouveau mot de passe est exigé avant de continuer.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            PasswordField("Mot de passe actuel", oldPassword) { oldPassword = it }
        }
        PasswordField("Nouveau mot de passe", newPassword) { newPassword = it }
        PasswordField("Confirmation", confirmation) { confirmation = it }
        Button(
            onClick = {
                done = false
                problem = when {
                    newPassword.isBlank() -> "Saisis le nouveau mot de passe."
                    newPassword != confirmation -> "La confirmation ne correspond pas."
                    else -> null
                }
                if (problem == null) {
                    // On success all three fields are cleared and the confirmation text is shown.
                    vm.changePassword(oldPassword.takeIf { !forced }, newPassword) {
                        done = true
                        oldPassword = ""; newPassword = ""; confirmation = ""
                    }
                }
            },
            enabled = !vm.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            BusyLabel(vm.loading, "Enregistrement…", "Changer le mot de passe")
        }
        if (done) Text("Mot de passe modifié.", color = MaterialTheme.colorScheme.primary)
        (problem ?: vm.error)?.let {
            Text("Erreur : $it", color = MaterialTheme.colorScheme.error)
        }
    }
}
