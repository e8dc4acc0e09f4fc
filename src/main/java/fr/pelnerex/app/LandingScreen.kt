/*
 * Renders a landing page and a generic list of section cards with Jetpack Compose. LandingScreen
 * lays out one scrolling column: a title, an optional freshness badge built from
 * ApiClient.Freshness, descriptive text, a feature list, a disclaimer, three navigation cards and
 * a sources card. Navigation stays with the caller: each card's tap runs one of the three
 * callbacks passed in, and the two source texts open external pages through the composition's URI
 * handler. SectionHomeScreen draws caller-supplied SectionCard values with the same title,
 * description and arrow-suffixed call-to-action structure, using larger type and padding.
 */
package fr.pelnerex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Draws one full-width clickable card per entry of cards, in list order. It reads only title,
 * description, cta and onClick from each SectionCard, so those four members are all this screen
 * needs. An empty list yields an empty scrolling column.
 */
@Composable
fun SectionHomeScreen(cards: List<SectionCard>) {
    // Padding comes before verticalScroll, so the 16 dp inset stays fixed around the viewport and
    // the content scrolls inside it. spacedBy inserts the 12 dp gap only between cards, not before
    // the first or after the last.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // No key is given, so Compose matches cards by position when the list changes.
        cards.forEach { card ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = card.onClick),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                // Inner padding keeps the three texts off the card border.
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        card.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Spacers set uneven gaps: 6 dp after the title and 10 dp after the
                    // description, which sets the call-to-action apart.
                    Spacer(Modifier.height(6.dp))
                    Text(
                        card.description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The arrow is appended here, so cta values should not include one themselves.
                    Text(
                        "${card.cta} →",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * The three callbacks are not called during composition; each runs only when its matching card is
 * tapped. freshness defaults to null, and then the badge is omitted entirely.
 */
@Composable
fun LandingScreen(
    onOpenArmes: () -> Unit,
    onOpenMunitions: () -> Unit,
    onOpenAlimentation: () -> Unit,
    freshness: ApiClient.Freshness? = null,
) {
    // The handler is read here because composition locals can only be read in composable scope,
    // not inside the click lambdas that use it later.
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "Classification réglementaire des armes, munitions et systèmes d'alimentation",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        // Badge « base à jour au … » : date AAAA-MM-JJ affichée en JJ-MM-AAAA.
        freshness?.aJourAu?.let { a ->
            val d = if (a.length >= 10) "${a.substring(8, 10)}-${a.substring(5, 7)}-${a.substring(0, 4)}" else a
            // The status string picks one of three background/text color pairs. Only the exact
            // values "a_jour" and "texte_a_venir" get their own pair; any other value falls to the
            // else pair.
            val (bg, fg) = when (freshness.status) {
                "a_jour" -> Color(0xFFE6F4EA) to Color(0xFF1B5E20)
                "texte_a_venir" -> Color(0xFFFFF6DA) to Color(0xFF8A6D00)
                else -> Color(0xFFFFF4F4) to Color(0xFF8B2D2D)
            }
            // The badge appears only when both freshness and its aJourAu are non-null. A string
            // shorter than 10 characters is shown unchanged, which avoids an out-of-range
            // substring. A longer one is sliced at fixed positions whatever it contains.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = bg,
            ) {
                // Only "a_jour" gets the check mark. "texte_a_venir" and every other status share
                // the warning sign, so they differ only by color.
                Text(
                    (if (freshness.status == "a_jour") "✓ " else "⚠ ") + "Base réglementaire à jour au $d",
                    color = fg,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
        }
        // Three static paragraphs follow the badge. They use the theme's onSurfaceVariant color,
        // so they follow light or dark theme changes.
        Text(
            "PelneRex reconstruit la doctrine de classement depuis les textes primaires — Code de la sécurité intérieure (R.311-2), décrets et arrêtés sur Legifrance — et propose une catégorie réglementaire (A, B, C, D), les régimes associés (acquisition, détention, port/transport) et les sources légales citées.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Classement bitemporel : le verdict reflète le droit en vigueur à la date retenue, et remonte jusqu'à 1995.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Le moteur énumère plusieurs scénarios quand des critères restent inconnus.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Section headings use a fixed color rather than a theme color, so they do not adapt to
        // the color scheme.
        Text(
            "Fonctionnalités",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF0D47A1),
            modifier = Modifier.padding(top = 8.dp),
        )
        // The nested column uses a tighter 4 dp spacing than the outer 16 dp, so the bullets read
        // as one block. Each string gets a bullet prefix when it is drawn.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf(
                "Évaluation bitemporelle (date légale × date d'acquisition) — verdict reflète le droit en vigueur.",
                "Multi-scénarios avec hypothèses explicites sur les critères inconnus.",
                "Régimes antérieurs potentiels exposés quand une date manquante pourrait déclencher un régime viager.",
                "Doctrine SCAE intégrée pour les modifications majeures (Type I/II/III).",
                "Règles nominatives surfacées en cours de saisie.",
                "Sources légales avec URL Légifrance/JORF et extraits doctrinaux cités.",
            ).forEach { b ->
                Text(
                    "• $b",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // The disclaimer card uses fixed background and border colors, so it keeps the same look
        // in every theme.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF8E1)),
            border = BorderStroke(1.dp, Color(0xFFE0B84A)),
        ) {
            Text(
                "Outil d'aide à la décision : le classement proposé ne remplace pas l'avis d'un expert.",
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Text(
            "Outils disponibles",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF0D47A1),
            modifier = Modifier.padding(top = 8.dp),
        )
        // The three entries are rebuilt on every recomposition. Each onClick is the parameter of
        // the matching name, so reordering the list changes only the display order, not which
        // callback runs.
        listOf(
            SectionCard(
                title = "Armes",
                description = "Recherche dans le catalogue RGA, identification par photo (IA), filtres par calibre / mécanisme / mode de répétition, et assistant guidé pour une arme absente du catalogue.",
                cta = "Ouvrir la section Armes",
                onClick = onOpenArmes,
            ),
            SectionCard(
                title = "Munitions",
                description = "Catalogue des calibres CIP / SAAMI, identification par photo de cartouche ou de boîte, et par dimensions ; saisie manuelle pour les munitions inconnues.",
                cta = "Ouvrir la section Munitions",
                onClick = onOpenMunitions,
            ),
            SectionCard(
                title = "Systèmes d'alimentation",
                description = "Classement des chargeurs.",
                cta = "Ouvrir la section Alimentation",
                onClick = onOpenAlimentation,
            ),
        ).forEach { card ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = card.onClick),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                // These cards repeat SectionHomeScreen's layout with smaller spacing and
                // typography instead of calling it. A change to one layout does not carry over to
                // the other.
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(card.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(card.description, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(6.dp))
                    Text("${card.cta} →", style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium)
                }
            }
        }

        // The top padding adds to the column's 16 dp spacing, which sets the sources card farther
        // from the navigation cards.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFEEF4FF)),
            border = BorderStroke(1.dp, Color(0xFFB8D4FF)),
        ) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "Sources et expertise",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF1A3A7A),
                )
                // The annotated string bolds only the leading site name. The clickable modifier
                // covers the whole Text, so a tap anywhere on the paragraph opens the page.
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                            append("reference-site.example")
                        }
                        append(" — site de Paul Durand. Source de découverte et de contrôle croisé ; la motivation des classements vient des textes primaires (CSI, décrets, arrêtés) lus sur Legifrance.")
                    },
                    modifier = Modifier.clickable { uriHandler.openUri("http://reference-site.example") },
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF1A3A7A),
                )
                // The bold span placed mid-sentence emphasizes the restricted-access notice. As
                // with the first paragraph, the whole text is the tap target, and the tap goes
                // through the handler captured at the top of the screen.
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                            append("expert-site.example")
                        }
                        append(" — page de l'expert. Offre de services d'expertise sur armes, munitions et balistique. L'outil de classification n'est ")
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                            append("pas en accès libre")
                        }
                        append(" — réservé aux comptes autorisés.")
                    },
                    modifier = Modifier.clickable { uriHandler.openUri("https://expert-site.example") },
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF1A3A7A),
                )
            }
        }
    }
}
