/*
 * Holds a static, untyped description of a weapon-classification wizard as nested Kotlin maps and
 * lists, which other code reads. The top-level keys split the form into five parts. "kinds" is the
 * type picker, and its first entry has an empty value as a placeholder. "sections" holds the
 * conditional groups of fields. "display" regroups those same field ids under titled panels.
 * "gates" lists states marked blocks_submit. Visibility rules and gates share one condition shape:
 * leaf tests on kind, usage, usage_in, usage_not_in, mode, field with in, flag, flag_not and
 * const, combined with all, any and not. The usage_in and usage_not_in tests name lists under
 * "defs" (such as usage_alarme) rather than giving usage values inline.
 */
package fr.pelnerex.app

/**
 * Wizard form schema: weapon kinds, display groups, conditional sections with their fields, and submit gates.
 */
object WizardSchemaData {
    /**
     * The schema is declared as Map<String, Any>, so every reader must cast nested values, and a
     * misspelt key or a wrong value type only shows up at runtime where it is read. Names refer to
     * each other by plain string. Display panels repeat field ids from sections, such as
     * canon_calibre and mode_repetition. Several fields feed the same name: arm_type comes from
     * both arm_type_subpick and arm_type_subpick_poing, and capacite_alimentation comes from
     * capacite_magasin, chargeur_monte and capacite_chargeur_monte. Renaming an id therefore means
     * searching every string. Each control's emits map keys its output as criterion, canon or
     * axis.
     */
    val schema: Map<String, Any> = mapOf(
        "version" to 1,
        "defs" to mapOf(
            "usage_alarme" to listOf("alarme_signalisation"),
            "usage_defense" to listOf("lanceur_balles_caoutchouc", "arme_incapacitante_mecanique"),
            "usage_non_arme" to listOf(
                "signalisation",
                "sauvetage",
                "abattage",
                "peche_harpon",
                "industriel_ou_technique"
            )
        ),
        "kinds" to listOf(
            mapOf(
                "value" to "",
                "label" to "\u2014 choisir \u2014"
            ),
            mapOf(
                "value" to "poing",
                "label" to "Arme \u00e0 feu de poing (pistolet, revolver)",
                "group" to "Armes l\u00e9g\u00e8res (SCAE)",
                "description" to "Arme \u00e0 feu au sens de R311-1 I 5\u00b0 (\u00ab arme qui tire un projectile par l'action de la combustion d'une charge propulsive ou qui peut \u00eatre ais\u00e9ment transform\u00e9e \u00e0 cette fin \u00bb) qui est aussi une arme de poing au sens de R311-1 I 13\u00b0 (\u00ab arme qui se tient par une poign\u00e9e \u00e0 l'aide d'une seule main et qui n'est pas destin\u00e9e \u00e0 \u00eatre \u00e9paul\u00e9e ; la longueur de r\u00e9f\u00e9rence d'une arme de poing se mesure hors tout \u00bb). Sous-types port\u00e9s par l'outil : pistolet (\u00e0 un coup, \u00e0 r\u00e9p\u00e9tition semi-automatique, ou \u00e0 r\u00e9p\u00e9tition automatique) et revolver (\u00e0 barillet)."
            ),
            mapOf(
                "value" to "epaule",
                "label" to "Arme \u00e0 feu d'\u00e9paule (carabine, fusil)",
                "group" to "Armes l\u00e9g\u00e8res (SCAE)",
                "description" to "Arme \u00e0 feu au sens de R311-1 I 5\u00b0 (\u00ab arme qui tire un projectile par l'action de la combustion d'une charge propulsive ou qui peut \u00eatre ais\u00e9ment transform\u00e9e \u00e0 cette fin \u00bb) qui est aussi une arme d'\u00e9paule au sens de R311-1 I 12\u00b0 (\u00ab arme que l'on \u00e9paule pour tirer \u00bb ; la longueur hors tout d'une arme \u00e0 crosse amovible ou repliable se mesure sans la crosse ou crosse repli\u00e9e, et la longueur de r\u00e9f\u00e9rence du canon se mesure de l'extr\u00e9mit\u00e9 arri\u00e8re de la chambre jusqu'\u00e0 l'autre extr\u00e9mit\u00e9 du canon, parties d\u00e9montables non comprises). Sous-types port\u00e9s par l'outil : carabine et fusil (\u00e0 canon lisse au sens de R311-1 I 3\u00b0 ou \u00e0 canon ray\u00e9 au sens de R311-1 I 4\u00b0 selon le mod\u00e8le)."
            ),
            mapOf(
                "value" to "lanceur_pression",
                "label" to "Arme ou lanceur non pyrotechnique (paintball, air comprim\u00e9, CO2)",
                "group" to "Armes l\u00e9g\u00e8res (SCAE)",
                "description" to "Arme ou lanceur dont le projectile est propuls\u00e9 de mani\u00e8re non pyrotechnique \u2014 air comprim\u00e9, CO2, ressort ou gaz (airsoft, plomb \u00e0 air, PCP, paintball) \u2014 par opposition \u00e0 l'arme \u00e0 feu (R311-1 I 5\u00b0) qui agit par combustion d'une charge propulsive. La d\u00e9finition du lanceur de paintball figure \u00e0 R311-1 II 8\u00b0 (\u00ab syst\u00e8me permettant de propulser de fa\u00e7on non pyrotechnique un projectile destin\u00e9 \u00e0 ne laisser sur la cible qu'une trace visualisant l'emplacement de l'impact \u00bb). C'est l'\u00e9nergie \u00e0 la bouche qui d\u00e9termine le classement, lequel est \u00e9tabli par le moteur ; en de\u00e7\u00e0 de 2 joules \u00e0 la bouche, l'objet n'est pas une arme au sens du pr\u00e9sent titre (R311-1 IV 1\u00b0)."
            ),
            mapOf(
                "value" to "arme_blanche",
                "label" to "Arme blanche ou contondante (couteau, matraque)",
                "group" to "Armes l\u00e9g\u00e8res (SCAE)",
                "description" to "Arme blanche au sens de R311-1 I 10\u00b0 : \u00ab toute arme dont l'action perforante, tranchante ou contondante n'est due qu'\u00e0 la force humaine ou \u00e0 un m\u00e9canisme auquel elle a \u00e9t\u00e9 transmise, \u00e0 l'exclusion d'une explosion \u00bb, ainsi que les objets contondants assimil\u00e9s. Sous-types port\u00e9s par l'outil : couteau, poignard et couteau-poignard (5 crit\u00e8res cumulatifs de la circulaire douanes du 26/06/2018), couteau papillon, couteau \u00e0 cran d'arr\u00eat automatique, couteau/coutelas/machette \u00e0 caract\u00e9ristiques cumulatives (\u00ab zombie \u00bb), matraque/b\u00e2ton et casse-t\u00eate, coup-de-poing am\u00e9ricain (mod\u00e8le post\u00e9rieur au 1er janvier 1900 et mod\u00e8les mixtes), \u00e9toile de jet/shuriken, projecteur hypodermique, ainsi que des items historiques d\u00e9class\u00e9s (ba\u00efonnette, canne-\u00e9p\u00e9e, fl\u00e9au japonais, arbal\u00e8te, lance-pierres de comp\u00e9tition)."
            ),
            mapOf(
                "value" to "impulsion_elec",
                "label" to "Arme \u00e0 impulsion \u00e9lectrique (taser, \u00e9lectrochoc)",
                "group" to "Armes l\u00e9g\u00e8res (SCAE)",
                "description" to "Arme provoquant un choc \u00e9lectrique, recoupant l'arme incapacitante agissant par projection ou \u00e9mission au sens de R311-1 I 14\u00b0 (\u00ab arme ayant pour effet de provoquer une incapacit\u00e9 et agissant par projection \u00e0 distance ou \u00e9mission du proc\u00e9d\u00e9 ou moyen incapacitant \u00bb) et l'arme incapacitante de contact au sens de R311-1 I 15\u00b0 (\u00ab arme de d\u00e9fense ayant pour effet de provoquer une incapacit\u00e9 et agissant \u00e0 bout touchant \u00bb). Deux sous-types port\u00e9s par l'outil : pistolet \u00e0 impulsion \u00e9lectrique agissant \u00e0 distance (fl\u00e9chettes) et \u00e9lectrochoc agissant \u00e0 bout touchant (contact). Le moteur tranche entre les deux modes d'action."
            ),
            mapOf(
                "value" to "aerosol",
                "label" to "A\u00e9rosol lacrymog\u00e8ne ou incapacitant",
                "group" to "Armes l\u00e9g\u00e8res (SCAE)",
                "description" to "G\u00e9n\u00e9rateur d'a\u00e9rosol incapacitant ou lacrymog\u00e8ne, agissant par projection \u00e0 distance ou \u00e9mission du proc\u00e9d\u00e9 ou moyen incapacitant, au sens de l'arme incapacitante agissant par projection ou \u00e9mission de R311-1 I 14\u00b0 (\u00ab arme ayant pour effet de provoquer une incapacit\u00e9 et agissant par projection \u00e0 distance ou \u00e9mission du proc\u00e9d\u00e9 ou moyen incapacitant \u00bb). C'est la capacit\u00e9 du g\u00e9n\u00e9rateur (exprim\u00e9e en ml) qui d\u00e9termine le classement, lequel est \u00e9tabli par le moteur."
            ),
            mapOf(
                "value" to "arme_a_feu_camouflee",
                "label" to "Arme \u00e0 feu camoufl\u00e9e sous la forme d'un autre objet",
                "group" to "Armes l\u00e9g\u00e8res (SCAE)",
                "description" to "Arme \u00e0 feu au sens de R311-1 I 5\u00b0 (\u00ab arme qui tire un projectile par l'action de la combustion d'une charge propulsive ou qui peut \u00eatre ais\u00e9ment transform\u00e9e \u00e0 cette fin \u00bb) DISSIMUL\u00c9E sous l'apparence d'un objet usuel : stylo-pistolet, briquet-pistolet, t\u00e9l\u00e9phone-pistolet, etc. Le camouflage sous la forme d'un autre objet suffit \u00e0 la qualification \u2014 le type pistolet/revolver/carabine importe peu (ces armes n'entrent pas dans l'\u00e9num\u00e9ration habituelle). Une arme BLANCHE camoufl\u00e9e (canne-\u00e9p\u00e9e, parapluie-dague) rel\u00e8ve, elle, de la famille \u00ab Arme blanche ou contondante \u00bb."
            ),
            mapOf(
                "value" to "autre",
                "label" to "Autre (arc, arbal\u00e8te, harpon de p\u00eache\u2026)",
                "group" to "Armes l\u00e9g\u00e8res (SCAE)",
                "description" to "Objet r\u00e9pondant \u00e0 la d\u00e9finition g\u00e9n\u00e9rale de l'arme au sens de R311-1 I 2\u00b0 (\u00ab tout objet ou dispositif con\u00e7u ou destin\u00e9 par nature \u00e0 tuer, blesser, frapper, neutraliser ou \u00e0 provoquer une incapacit\u00e9 \u00bb) qui propulse un projectile sans \u00eatre une arme \u00e0 feu (pas de combustion d'une charge propulsive, R311-1 I 5\u00b0) ni saisi comme lanceur non pyrotechnique d\u00e9di\u00e9 : arc, arbal\u00e8te, harpon, etc. R\u00e9ceptacle des objets non couverts par les autres familles, dont le cas des objets hors champ de R311-1 IV 3\u00b0 (\u00ab objets con\u00e7us aux fins de sauvetage, d'abattage, de p\u00eache au harpon ou destin\u00e9s \u00e0 des fins industrielles ou techniques, \u00e0 condition qu'ils ne puissent \u00eatre utilis\u00e9s que pour ces usages pr\u00e9cis \u00bb)."
            ),
            mapOf(
                "value" to "element_arme",
                "label" to "\u00c9l\u00e9ment d'arme (canon, culasse, carcasse, barillet\u2026)",
                "group" to "Armes l\u00e9g\u00e8res (SCAE)",
                "description" to "\u00c9l\u00e9ment d'arme au sens verbatim de R311-1 I 19\u00b0 : \u00ab partie d'une arme essentielle \u00e0 son fonctionnement : le canon, la carcasse, la bo\u00eete de culasse, y compris le cas \u00e9ch\u00e9ant ses parties sup\u00e9rieures et inf\u00e9rieures, la culasse, y compris le cas \u00e9ch\u00e9ant son ensemble mobile additionnel, le barillet, les syst\u00e8mes de fermetures et la conversion \u00bb. Un \u00e9l\u00e9ment d'arme suit le classement de l'arme \u00e0 laquelle il est destin\u00e9, d\u00e9termin\u00e9 par le moteur. Le chargeur n'est pas un \u00e9l\u00e9ment d'arme : il rel\u00e8ve des syst\u00e8mes d'alimentation des armes au sens de R311-1 I 27\u00b0."
            ),
            mapOf(
                "value" to "lance_grenades",
                "label" to "Lance-grenades",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2). Le lance-grenades est l'un des syst\u00e8mes d'artillerie de la rubrique verbatim \u00ab Canons, obusiers, mortiers, lance-roquettes et lance-grenades, de tous calibres, lance-projectiles et syst\u00e8mes de projection sp\u00e9cifiquement destin\u00e9s \u00e0 l'usage militaire ou au maintien de l'ordre, ainsi que leurs tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs \u00bb. Syst\u00e8me lan\u00e7ant des grenades, de tous calibres, \u00e0 usage militaire ou de maintien de l'ordre \u2014 couvre aussi ses \u00e9l\u00e9ments \u00e9num\u00e9r\u00e9s (tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs)."
            ),
            mapOf(
                "value" to "lance_roquettes",
                "label" to "Lance-roquettes",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2). Le lance-roquettes est l'un des syst\u00e8mes d'artillerie de la rubrique verbatim \u00ab Canons, obusiers, mortiers, lance-roquettes et lance-grenades, de tous calibres, lance-projectiles et syst\u00e8mes de projection sp\u00e9cifiquement destin\u00e9s \u00e0 l'usage militaire ou au maintien de l'ordre, ainsi que leurs tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs \u00bb. Syst\u00e8me lan\u00e7ant des roquettes, de tous calibres, \u00e0 usage militaire ou de maintien de l'ordre \u2014 couvre aussi ses \u00e9l\u00e9ments \u00e9num\u00e9r\u00e9s (tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs)."
            ),
            mapOf(
                "value" to "mortier",
                "label" to "Mortier",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2). Le mortier est l'une des bouches \u00e0 feu d'artillerie de la rubrique verbatim \u00ab Canons, obusiers, mortiers, lance-roquettes et lance-grenades, de tous calibres, lance-projectiles et syst\u00e8mes de projection sp\u00e9cifiquement destin\u00e9s \u00e0 l'usage militaire ou au maintien de l'ordre, ainsi que leurs tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs \u00bb. Pi\u00e8ce d'artillerie \u00e0 tir courbe (haute trajectoire), de tous calibres, \u00e0 usage militaire ou de maintien de l'ordre \u2014 couvre aussi ses \u00e9l\u00e9ments \u00e9num\u00e9r\u00e9s (tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs)."
            ),
            mapOf(
                "value" to "canon",
                "label" to "Canon",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2). Le canon est la bouche \u00e0 feu d'artillerie de la rubrique verbatim \u00ab Canons, obusiers, mortiers, lance-roquettes et lance-grenades, de tous calibres, lance-projectiles et syst\u00e8mes de projection sp\u00e9cifiquement destin\u00e9s \u00e0 l'usage militaire ou au maintien de l'ordre, ainsi que leurs tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs \u00bb. Pi\u00e8ce d'artillerie \u00e0 tir tendu, de tous calibres, \u00e0 usage militaire ou de maintien de l'ordre \u2014 couvre aussi ses \u00e9l\u00e9ments \u00e9num\u00e9r\u00e9s (tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs)."
            ),
            mapOf(
                "value" to "obusier",
                "label" to "Obusier",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2). L'obusier est l'une des bouches \u00e0 feu d'artillerie de la rubrique verbatim \u00ab Canons, obusiers, mortiers, lance-roquettes et lance-grenades, de tous calibres, lance-projectiles et syst\u00e8mes de projection sp\u00e9cifiquement destin\u00e9s \u00e0 l'usage militaire ou au maintien de l'ordre, ainsi que leurs tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs \u00bb. Pi\u00e8ce d'artillerie \u00e0 tir courbe et tendu, de tous calibres, \u00e0 usage militaire ou de maintien de l'ordre \u2014 couvre aussi ses \u00e9l\u00e9ments \u00e9num\u00e9r\u00e9s (tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs)."
            ),
            mapOf(
                "value" to "lance_projectiles_militaire",
                "label" to "Autres syst\u00e8mes de projection",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2). Clause r\u00e9siduelle de la rubrique d'artillerie verbatim : \u00ab lance-projectiles et syst\u00e8mes de projection sp\u00e9cifiquement destin\u00e9s \u00e0 l'usage militaire ou au maintien de l'ordre, ainsi que leurs tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs \u00bb. Recueille tout autre syst\u00e8me de projection sp\u00e9cifiquement destin\u00e9 \u00e0 l'usage militaire ou au maintien de l'ordre non nomm\u00e9 ci-dessus (canon, obusier, mortier, lance-roquettes, lance-grenades) \u2014 couvre aussi ses \u00e9l\u00e9ments \u00e9num\u00e9r\u00e9s (tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs)."
            ),
            mapOf(
                "value" to "engin_militaire",
                "label" to "Engin militaire complet (bombe, grenade, mine, torpille, missile, leurre)",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : l'engin militaire complet lui-m\u00eame, charg\u00e9 ou non. P\u00e9rim\u00e8tre verbatim : \u00ab Bombes, torpilles, mines, missiles, grenades, engins incendiaires, charg\u00e9s ou non charg\u00e9s, leurres ; \u00e9quipements de lancement ou de largage pour les mat\u00e9riels vis\u00e9s au pr\u00e9sent alin\u00e9a ; artifices et appareils, charg\u00e9s ou non charg\u00e9s, destin\u00e9s \u00e0 faire \u00e9clater les engins ou munitions \u00bb. Les munitions perforantes/explosives/incendiaires et les munitions de canon/obusier/mortier rel\u00e8vent, elles, du flux munitions."
            ),
            mapOf(
                "value" to "optique_militaire",
                "label" to "Optique militaire (observation, vis\u00e9e, vision nocturne)",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : mat\u00e9riel optique d'observation et de vision militaire. P\u00e9rim\u00e8tre verbatim : \u00ab Mat\u00e9riels d'observation ou de prise de vues con\u00e7us pour l'usage militaire ; mat\u00e9riels de vis\u00e9e ou de vision nocturne ou par conditions de visibilit\u00e9 r\u00e9duite utilisant l'intensification de lumi\u00e8re ou l'infrarouge passif destin\u00e9s exclusivement \u00e0 l'usage militaire et mat\u00e9riels utilisant les m\u00eames technologies qui peuvent \u00eatre mis en \u0153uvre sans l'aide des mains \u00bb."
            ),
            mapOf(
                "value" to "materiel_nbc_mil",
                "label" to "Mat\u00e9riel de protection NBC (gaz, bio, chimique, radiologique)",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : mat\u00e9riel de d\u00e9tection et de protection NBC. P\u00e9rim\u00e8tre verbatim : \u00ab Mat\u00e9riels, sp\u00e9cialement con\u00e7us pour l'usage militaire, de d\u00e9tection et de protection contre les agents biologiques ou chimiques et contre les risques radiologiques \u00bb."
            ),
            mapOf(
                "value" to "materiel_transmission_mil",
                "label" to "Mat\u00e9riel de transmission / t\u00e9l\u00e9communication militaire",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : mat\u00e9riel de transmission et de contre-mesures \u00e9lectroniques. P\u00e9rim\u00e8tre verbatim : \u00ab Mat\u00e9riels de transmission et de t\u00e9l\u00e9communication con\u00e7us pour les besoins militaires ou pour la mise en \u0153uvre des forces et leurs logiciels sp\u00e9cialement con\u00e7us ; mat\u00e9riels de contre-mesures \u00e9lectroniques et leurs logiciels sp\u00e9cialement con\u00e7us \u00bb."
            ),
            mapOf(
                "value" to "vehicule_combat",
                "label" to "V\u00e9hicule de combat (char\u2026)",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : v\u00e9hicule de combat. P\u00e9rim\u00e8tre verbatim : \u00ab V\u00e9hicules de combat blind\u00e9s ou non blind\u00e9s, \u00e9quip\u00e9s \u00e0 poste fixe ou munis d'un dispositif sp\u00e9cial permettant le montage ou le transport d'armes ainsi que leurs blindages et leurs tourelles \u00bb. Couvre donc le v\u00e9hicule lui-m\u00eame (blind\u00e9 ou non) ainsi que ses blindages et tourelles."
            ),
            mapOf(
                "value" to "laser_haute_puissance",
                "label" to "Arme laser de grande puissance",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2). P\u00e9rim\u00e8tre verbatim de l'objet : \u00ab Armes auxquelles un rayon laser ou des ondes \u00e9lectromagn\u00e9tiques de grande puissance conf\u00e8rent des capacit\u00e9s de mise hors de combat ou de destruction \u00bb. Ici la variante laser : dispositif dont l'effet de mise hors de combat ou de destruction est produit par un faisceau laser de grande puissance."
            ),
            mapOf(
                "value" to "emp_haute_puissance",
                "label" to "Arme \u00e0 ondes EM de grande puissance",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2). P\u00e9rim\u00e8tre verbatim de l'objet : \u00ab Armes auxquelles un rayon laser ou des ondes \u00e9lectromagn\u00e9tiques de grande puissance conf\u00e8rent des capacit\u00e9s de mise hors de combat ou de destruction \u00bb. Ici la variante \u00e9lectromagn\u00e9tique : dispositif dont l'effet de mise hors de combat ou de destruction est produit par des ondes \u00e9lectromagn\u00e9tiques de grande puissance."
            ),
            mapOf(
                "value" to "moyen_cryptologie_mil",
                "label" to "Moyen de cryptologie militaire",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : moyen de cryptologie militaire. P\u00e9rim\u00e8tre verbatim : \u00ab Moyens de cryptologie sp\u00e9cialement con\u00e7us ou modifi\u00e9s pour porter, utiliser ou mettre en \u0153uvre les armes, soutenir ou mettre en \u0153uvre les forces arm\u00e9es \u00bb."
            ),
            mapOf(
                "value" to "materiel_navigation_mil",
                "label" to "Mat\u00e9riel de navigation / d\u00e9tection / pointage militaire",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : mat\u00e9riel de navigation et de conduite de tir. P\u00e9rim\u00e8tre verbatim : \u00ab Mat\u00e9riels, y compris les calculateurs, de navigation, de d\u00e9tection, d'identification, de pointage, de vis\u00e9e ou de d\u00e9signation d'objectif, de conduite de tir, pour l'utilisation des armes et mat\u00e9riels de la pr\u00e9sente cat\u00e9gorie \u00bb."
            ),
            mapOf(
                "value" to "materiel_brouillage_mil",
                "label" to "Mat\u00e9riel de d\u00e9tection / brouillage des communications",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : mat\u00e9riel de d\u00e9tection ou de brouillage des communications. P\u00e9rim\u00e8tre verbatim : \u00ab Mat\u00e9riels de d\u00e9tection ou de brouillage des communications con\u00e7us pour l'usage militaire ou la s\u00e9curit\u00e9 nationale \u00bb."
            ),
            mapOf(
                "value" to "aeronef_militaire",
                "label" to "A\u00e9ronef militaire (avion, drone\u2026)",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : a\u00e9ronef militaire. P\u00e9rim\u00e8tre verbatim : \u00ab A\u00e9ronefs plus lourds ou plus l\u00e9gers que l'air, mont\u00e9s ou non, \u00e0 voilure fixe ou tournante, pilot\u00e9s ou non pilot\u00e9s, con\u00e7us pour les besoins militaires ainsi que leurs \u00e9l\u00e9ments suivants : moteurs, fuselages, cellules, ailes, empennages \u00bb."
            ),
            mapOf(
                "value" to "navire_guerre",
                "label" to "Navire de guerre",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : navire de guerre. P\u00e9rim\u00e8tre verbatim : \u00ab Navires de guerre de toutes esp\u00e8ces ainsi que leurs blindages, tourelles, aff\u00fbts, rampes et tubes de lancement et les \u00e9l\u00e9ments suivants de ces navires : syst\u00e8mes de combat, chaufferies nucl\u00e9aires, accumulateurs d'\u00e9lectricit\u00e9 pour sous-marins, syst\u00e8mes de propulsion ana\u00e9robies \u00bb."
            ),
            mapOf(
                "value" to "engin_nucleaire",
                "label" to "Engin nucl\u00e9aire explosif",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : engin nucl\u00e9aire explosif. P\u00e9rim\u00e8tre verbatim : \u00ab Engins nucl\u00e9aires explosifs, leurs composants sp\u00e9cifiques et les mat\u00e9riels ou logiciels sp\u00e9cialis\u00e9s de d\u00e9veloppement, de fabrication et d'essai \u00bb."
            ),
            mapOf(
                "value" to "moteur_missile",
                "label" to "Moteur a\u00e9ronautique de missile",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : moteur de missile. P\u00e9rim\u00e8tre verbatim : \u00ab Moteurs a\u00e9ronautiques sp\u00e9cialement con\u00e7us ou modifi\u00e9s pour les missiles \u00bb."
            ),
            mapOf(
                "value" to "anti_drone_militaire",
                "label" to "Arme anti-drone militaire",
                "group" to "Mat\u00e9riel de guerre (DGA)",
                "description" to "Mat\u00e9riel de guerre (R311-2) : arme anti-drone. P\u00e9rim\u00e8tre verbatim : \u00ab Armes sp\u00e9cifiquement destin\u00e9es \u00e0 d\u00e9truire ou \u00e0 rendre inop\u00e9rants des a\u00e9ronefs circulant sans personne \u00e0 bord con\u00e7ues pour l'usage militaire ou la s\u00e9curit\u00e9 nationale \u00bb."
            )
        ),
        "display" to listOf(
            mapOf(
                "id" to "identite",
                "title" to "Identit\u00e9 de l'arme",
                "fields" to listOf(
                    "arme_a_feu_de_poing",
                    "energie_j",
                    "aerosol_capacity",
                    "impulsion_elec_mode",
                    "wizard_blanche_main",
                    "categorie_arme_origine",
                    "modele_pre_1946",
                    "systeme_arme_neutralise",
                    "caisse_nue",
                    "materiel_ancien_collection",
                    "modele_pre_1965",
                    "optique_montee_sur_arme",
                    "usage_specifique",
                    "manufacturer"
                )
            ),
            mapOf(
                "id" to "lame",
                "title" to "Lame",
                "fields" to listOf(
                    "wizard_couteau_lame",
                    "type_ouverture",
                    "poignee_a_garde",
                    "cote_dentele",
                    "wizard_tranchant"
                )
            ),
            mapOf(
                "id" to "poignard",
                "title" to "Caract\u00e9ristiques poignard",
                "fields" to listOf("lame_longueur_mm", "lame_epaisseur_mm")
            ),
            mapOf(
                "id" to "zombie",
                "title" to "Caract\u00e9ristiques zombie",
                "fields" to listOf("wizard_pointes", "trous_dans_lame")
            ),
            mapOf(
                "id" to "canon",
                "title" to "Canon(s) & munition(s)",
                "intro" to "Une arme mono-canon a une seule ligne ; un juxtapos\u00e9 ou superpos\u00e9 en a deux ; un drilling en a trois. Chaque canon peut avoir son propre calibre et mode de percussion.",
                "fields" to listOf("canon_type", "canon_calibre", "canon_mm", "canon_percussion")
            ),
            mapOf(
                "id" to "usage",
                "title" to "Usage particulier",
                "fields" to listOf("arm_category_functionnelle", "poincon")
            ),
            mapOf(
                "id" to "mecanique",
                "title" to "M\u00e9canique",
                "fields" to listOf(
                    "arm_type_subpick_poing",
                    "arm_type_subpick",
                    "type_arme_militaire",
                    "mode_repetition",
                    "mecanisme"
                )
            ),
            mapOf(
                "id" to "alimentation",
                "title" to "Alimentation",
                "fields" to listOf(
                    "systeme_alimentation",
                    "capacite_magasin",
                    "chargeur_monte",
                    "capacite_chargeur_monte"
                )
            ),
            mapOf(
                "id" to "encombrement",
                "title" to "Encombrement",
                "fields" to listOf("longueur_totale", "longueur_reductible_60cm")
            ),
            mapOf(
                "id" to "statut",
                "title" to "Statut juridique et transformations",
                "fields" to listOf(
                    "derivee_automatique",
                    "apparence_arme_automatique",
                    "transformable_outillage_courant",
                    "procede_neutralisation",
                    "date_neutralisation",
                    "coupe_didactique",
                    "initialement_classee"
                )
            ),
            mapOf(
                "id" to "coup_poing",
                "title" to "Coup-de-poing am\u00e9ricain",
                "fields" to listOf(
                    "coup_poing_americain_integre",
                    "cdp_doigts_proteges",
                    "cdp_maintien_arme_manche",
                    "cdp_anterieur_1946"
                )
            ),
            mapOf(
                "id" to "epoque",
                "title" to "Arme d'\u00e9poque ou historique",
                "intro" to "Crit\u00e8res pour le cadre 4 D-e historique (mod\u00e8le < 1900) et les modifications majeures SCAE qui sortent une arme historique du flux D-e (rechambrage post-1946 \u00e9paule ray\u00e9e, post-1914 poing, modernisation mat\u00e9riaux/optique/mod\u00e9rateur).",
                "fields" to listOf(
                    "annee_modele",
                    "serial_number",
                    "systeme_mecanique",
                    "replique_historique",
                    "version_modernisee",
                    "poudre_noire",
                    "modifie_22"
                )
            ),
            mapOf(
                "id" to "anteriorite",
                "title" to "Ant\u00e9riorit\u00e9",
                "intro" to "Si vous renseignez ces dates, l'assistant d\u00e9terminera si un r\u00e9gime de non-r\u00e9troactivit\u00e9 s'applique (ex. ex-7e Cat. viag\u00e8re).",
                "fields" to listOf("date_acquisition", "date_declaration", "date_fabrication_ou_import")
            )
        ),
        "sections" to listOf(
            mapOf(
                "id" to "canon",
                "title" to "Canon(s)",
                "visible_when" to mapOf("kind" to listOf("poing", "epaule")),
                "fields" to listOf(
                    mapOf(
                        "id" to "canon_calibre",
                        "widget" to mapOf(
                            "kind" to "canon",
                            "label" to "Calibre",
                            "tutorial" to mapOf(
                                "title" to "Comment identifier le calibre d'une arme ?",
                                "body" to "<p>Le <strong>calibre</strong> d\u00e9signe la cartouche que l'arme est con\u00e7ue pour\ntirer. Il ne se devine pas&nbsp;: il est <strong>marqu\u00e9 sur l'arme</strong> et\n<strong>inscrit sur la munition</strong>.</p>\n<ol>\n  <li>Cherche le marquage <strong>sur le canon</strong> (sur le flanc, pr\u00e8s de la\n      culasse) ou sur la tranche de la fen\u00eatre d'\u00e9jection&nbsp;: c'est la\n      d\u00e9signation officielle (ex.&nbsp;\u00ab&nbsp;9&nbsp;x&nbsp;19&nbsp;\u00bb,\n      \u00ab&nbsp;.308&nbsp;Win&nbsp;\u00bb, \u00ab&nbsp;12/76&nbsp;\u00bb).</li>\n  <li>Recoupe avec le <strong>culot de la douille</strong> (le <em>headstamp</em>)&nbsp;:\n      sur une cartouche \u00e0 <strong>percussion centrale</strong>, il r\u00e9p\u00e8te souvent\n      calibre et fabricant&nbsp;; sur l'<strong>annulaire</strong> (.22&nbsp;LR,\n      .17&nbsp;HMR) il ne porte en g\u00e9n\u00e9ral que la marque du fabricant &mdash; fie-toi\n      alors au marquage du canon et \u00e0 la bo\u00eete d'origine.</li>\n  <li>Reporte la <strong>d\u00e9signation exacte</strong>, pas un \u00e0-peu-pr\u00e8s. Le calibre\n      <strong>nominal</strong> (nom commercial, ex.&nbsp;\u00ab&nbsp;.38&nbsp;\u00bb) ne\n      correspond pas toujours au <strong>diam\u00e8tre r\u00e9el</strong> du projectile\n      (~9,1&nbsp;mm pour un \u00ab&nbsp;.38&nbsp;\u00bb)&nbsp;: c'est le nom marqu\u00e9 qui fait\n      foi, jamais une mesure au pied \u00e0 coulisse.</li>\n  <li>Note le <strong>mode de percussion</strong>, lisible sur le culot&nbsp;: une\n      <strong>amorce ronde au centre</strong> = percussion <strong>centrale</strong>&nbsp;;\n      <strong>pas d'amorce visible</strong> (culot plein, frapp\u00e9 sur le bord) =\n      percussion <strong>annulaire</strong> (typiquement .22&nbsp;LR, .17&nbsp;HMR)&nbsp;;\n      un <strong>ergot d\u00e9passant lat\u00e9ralement</strong> du culot = \u00e0 <strong>broche</strong>\n      (<em>pinfire</em>, armes anciennes type Lefaucheux).</li>\n</ol>\n<p style=\"color:#6b7280;font-size:0.9em\">Rep\u00e8re&nbsp;: la d\u00e9signation attendue est le\nnom <strong>CIP</strong> (Europe) s'il existe, sinon <strong>SAAMI</strong> (USA),\nsinon le nom commercial. Le calibre et la percussion (centrale/annulaire) sont des\ncrit\u00e8res de classement.</p>\n"
                            ),
                            "feeds" to listOf(
                                "calibre",
                                "calibre_annee_creation",
                                "calibre_chasse",
                                "calibre_chasse_num",
                                "calibre_diametre_mm",
                                "chasse_gauge"
                            ),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "text",
                                    "emits" to mapOf("canon" to "calibre"),
                                    "placeholder" to "ex. 9 x 19 / 12/76 / 7,62 x 39"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "canon_percussion",
                        "visible_when" to mapOf("kind" to listOf("poing", "epaule")),
                        "widget" to mapOf(
                            "kind" to "canon",
                            "label" to "Percussion",
                            "feeds" to listOf("percussion"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("canon" to "percussion"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014"),
                                        mapOf("value" to "centrale", "label" to "centrale"),
                                        mapOf("value" to "annulaire", "label" to "annulaire"),
                                        mapOf("value" to "aucune", "label" to "aucune")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "canon_mm",
                        "visible_when" to mapOf("kind" to listOf("epaule")),
                        "widget" to mapOf(
                            "kind" to "canon",
                            "label" to "Longueur du canon (mm)",
                            "tutorial" to mapOf(
                                "title" to "Comment mesurer la longueur du canon ?",
                                "body" to "<p>La <strong>longueur du canon</strong> se mesure depuis la <strong>face de la\nculasse ferm\u00e9e</strong> (le fond de la chambre, l\u00e0 o\u00f9 repose le culot de la\ncartouche) jusqu'\u00e0 la <strong>bouche</strong> (extr\u00e9mit\u00e9 avant). Elle inclut donc\nla chambre.</p>\n<ol>\n  <li>Ferme et <strong>verrouille la culasse</strong>, arme vide et v\u00e9rifi\u00e9e\n      d\u00e9charg\u00e9e.</li>\n  <li>Introduis une <strong>baguette de nettoyage</strong> par la bouche jusqu'\u00e0 ce\n      qu'elle bute sur la <strong>face de culasse ferm\u00e9e</strong>.</li>\n  <li>Marque la baguette <strong>\u00e0 fleur de la bouche</strong>, retire-la, mesure la\n      longueur marqu\u00e9e sur un r\u00e9glet.</li>\n  <li>Reporte la valeur <strong>en millim\u00e8tres</strong> (ex.&nbsp;510&nbsp;mm). Sur\n      une arme \u00e0 canon basculant ou d\u00e9montable, mesure le canon assembl\u00e9, chambre\n      comprise.</li>\n</ol>\n<p style=\"color:#6b7280;font-size:0.9em\">Rep\u00e8re r\u00e9glementaire (armes d'\u00e9paule,\nencombrement particulier)&nbsp;: canon <strong>&le;&nbsp;450&nbsp;mm</strong> (ou\nlongueur totale &le;&nbsp;800&nbsp;mm) &rarr; B&nbsp;2&deg;&nbsp;c&nbsp;;\n<strong>canon lisse</strong> \u00e0 r\u00e9p\u00e9tition/semi-auto <strong>&le;&nbsp;600&nbsp;mm</strong>\n(ou longueur totale &le;&nbsp;800&nbsp;mm) &rarr; B&nbsp;2&deg;&nbsp;d. \u00c0 l'inverse, un\nfusil \u00e0 pompe ray\u00e9 reste en C&nbsp;1&deg;&nbsp;d si canon &gt;&nbsp;600&nbsp;mm ET\nlongueur totale &gt;&nbsp;800&nbsp;mm (entre autres conditions).</p>\n"
                            ),
                            "feeds" to listOf("canon_mm"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "number",
                                    "emits" to mapOf("canon" to "canon_mm"),
                                    "step" to 1
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "canon_type",
                        "widget" to mapOf(
                            "kind" to "canon",
                            "label" to "Type de canon",
                            "feeds" to listOf("canon_type", "canon_raye"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("canon" to "canon_type"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014"),
                                        mapOf("value" to "raye", "label" to "ray\u00e9"),
                                        mapOf("value" to "lisse", "label" to "lisse"),
                                        mapOf("value" to "raye_dispersantes", "label" to "ray\u00e9/dispersantes"),
                                        mapOf("value" to "boyaude", "label" to "boyaud\u00e9")
                                    )
                                )
                            )
                        ),
                        "visible_when" to mapOf(
                            "any" to listOf(
                                mapOf("kind" to listOf("epaule")),
                                mapOf(
                                    "all" to listOf(
                                        mapOf("kind" to listOf("poing")),
                                        mapOf(
                                            "any" to listOf(
                                                mapOf("usage" to listOf("lanceur_balles_caoutchouc")),
                                                mapOf("flag" to "calibre_lance_selon_canon")
                                            )
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            ),
            mapOf(
                "id" to "mecanique",
                "title" to "M\u00e9canique",
                "visible_when" to mapOf(
                    "all" to listOf(
                        mapOf("kind" to listOf("poing", "epaule", "lanceur_pression")),
                        mapOf("usage_not_in" to "usage_alarme"),
                        mapOf("usage_not_in" to "usage_non_arme")
                    )
                ),
                "fields" to listOf(
                    mapOf(
                        "id" to "mode_repetition",
                        "widget" to mapOf(
                            "kind" to "select",
                            "tutorial" to mapOf(
                                "title" to "Comment reconna\u00eetre le mode de r\u00e9p\u00e9tition d'une arme \u00e0 feu ?",
                                "body" to "<p>Le <strong>mode de r\u00e9p\u00e9tition</strong> d\u00e9crit comment l'arme pr\u00e9sente la cartouche suivante apr\u00e8s un tir. Quatre cas, qu'on distingue en observant ce qui se passe quand on appuie sur la d\u00e9tente et entre deux coups.</p>\n<ol>\n  <li><strong>Coup par coup</strong> : un seul coup par canon, puis il faut <strong>recharger enti\u00e8rement \u00e0 la main</strong> (ouvrir, extraire, r\u00e9introduire une cartouche). Les fusils juxtapos\u00e9s et superpos\u00e9s rel\u00e8vent de ce cas : un coup par canon, pas de m\u00e9canisme de r\u00e9p\u00e9tition.</li>\n  <li><strong>R\u00e9p\u00e9tition manuelle</strong> : entre chaque coup, le tireur <strong>actionne lui-m\u00eame un m\u00e9canisme</strong> (verrou, levier de sous-garde, pompe/slide) qui \u00e9jecte l'\u00e9tui et chambre la cartouche suivante. Le <strong>revolver</strong> entre ici aussi : c'est l'action du tireur (pression de la d\u00e9tente ou arm\u00e9 du chien) qui fait tourner le barillet.</li>\n  <li><strong>Semi-automatique</strong> : <strong>une seule cartouche part par pression de la d\u00e9tente</strong>, et l'arme se r\u00e9arme seule (l'\u00e9nergie du tir \u00e9jecte l'\u00e9tui et chambre la cartouche suivante). Il faut rel\u00e2cher puis represser la d\u00e9tente pour le coup d'apr\u00e8s.</li>\n  <li><strong>Automatique</strong> : l'arme <strong>tire en continu (rafale) tant que la d\u00e9tente reste press\u00e9e</strong>, jusqu'\u00e0 \u00e9puisement de l'alimentation. C'est le fonctionnement d'une mitrailleuse ou d'un pistolet-mitrailleur.</li>\n</ol>\n<p>Rep\u00e8re pratique : la diff\u00e9rence cl\u00e9 entre semi-auto et automatique est qu'en semi-auto <em>un appui = un coup</em>, alors qu'en automatique <em>un appui maintenu = plusieurs coups</em>. La diff\u00e9rence entre r\u00e9p\u00e9tition manuelle et semi-auto est de savoir si <em>c'est la main du tireur</em> (manuelle) ou <em>l'\u00e9nergie du tir</em> (semi-auto) qui r\u00e9arme.</p>\n<p style=\"color:#6b7280;font-size:0.9em\">Rep\u00e8re r\u00e9glementaire : une arme \u00e0 feu <strong>automatique</strong> est class\u00e9e en <strong>cat\u00e9gorie A 2\u00b0 1\u00b0</strong> (mat\u00e9riel de guerre, acquisition interdite et d\u00e9tention interdite hors autorisation) \u2014 c'est un verrou prioritaire, quel que soit le type ou le calibre. Les autres modes ne d\u00e9cident pas seuls de la cat\u00e9gorie : ils se combinent avec le type d'arme et, pour le semi-automatique d'\u00e9paule, avec la percussion. Une arme d'\u00e9paule en <strong>semi-automatique</strong> m\u00e8ne \u00e0 B 2\u00b0 a si elle est \u00e0 percussion <em>centrale</em> et \u00e0 B 2\u00b0 a bis si elle est \u00e0 percussion <em>annulaire</em> (.22 LR, .22 WMR\u2026) ; en <strong>r\u00e9p\u00e9tition manuelle</strong> elle est en C 1\u00b0 b (quelle que soit la percussion ; B 2\u00b0 b si son alimentation d\u00e9passe 11 coups) et en <strong>coup par coup</strong> en C 1\u00b0 c. Une arme de poing reste par d\u00e9faut en B 1\u00b0.</p>\n"
                            ),
                            "label" to "Mode de r\u00e9p\u00e9tition",
                            "feeds" to listOf("mode_repetition"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "mode_repetition"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014 choisir \u2014"),
                                        mapOf(
                                            "value" to "coup_par_coup",
                                            "label" to "Coup par coup (1 coup par canon, rechargement apr\u00e8s chaque tir)"
                                        ),
                                        mapOf(
                                            "value" to "repetition_manuelle",
                                            "label" to "R\u00e9p\u00e9tition manuelle (action de la main entre chaque coup)"
                                        ),
                                        mapOf("value" to "semi_automatique", "label" to "Semi-automatique"),
                                        mapOf("value" to "automatique", "label" to "Automatique (rafale, mitrailleuse)")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "mecanisme",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("kind" to listOf("epaule")),
                                mapOf("mode" to listOf("repetition_manuelle", "semi_automatique"))
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "select",
                            "help" to "Seules ces deux particularit\u00e9s impactent le classement. Les revolvers sont d\u00e9j\u00e0 identifi\u00e9s par le type d'arme.",
                            "label" to "M\u00e9canisme particulier",
                            "feeds" to listOf("mecanisme"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "mecanisme"),
                                    "no_autoselect" to true,
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014 sans particularit\u00e9 \u2014"),
                                        mapOf(
                                            "value" to "pompe",
                                            "label" to "Pompe (slide) \u2014 r\u00e9p\u00e9tition manuelle ou dual-mode semi-auto/pompe (Benelli M3, M4, Verney VERTAC)",
                                            "data" to mapOf(
                                                "arm-type" to "carabine,fusil",
                                                "mode-repetition" to "repetition_manuelle,semi_automatique"
                                            )
                                        ),
                                        mapOf(
                                            "value" to "barillet",
                                            "label" to "Barillet \u2014 carabine \u00e0 barillet (Rossi Circuit Judge et \u00e9quivalents)",
                                            "data" to mapOf(
                                                "arm-type" to "carabine",
                                                "mode-repetition" to "repetition_manuelle"
                                            )
                                        ),
                                        mapOf(
                                            "value" to "rechargement_detente",
                                            "label" to "Rechargement par la seule action sur la d\u00e9tente (sans man\u0153uvrer un levier/verrou/pompe distinct)",
                                            "data" to mapOf(
                                                "arm-type" to "carabine,fusil",
                                                "mode-repetition" to "repetition_manuelle"
                                            )
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            ),
            mapOf(
                "id" to "alimentation",
                "title" to "Alimentation",
                "visible_when" to mapOf(
                    "all" to listOf(
                        mapOf("kind" to listOf("poing", "epaule")),
                        mapOf("usage_not_in" to "usage_alarme"),
                        mapOf("usage_not_in" to "usage_non_arme"),
                        mapOf("not" to mapOf("mode" to listOf("coup_par_coup")))
                    )
                ),
                "fields" to listOf(
                    mapOf(
                        "id" to "systeme_alimentation",
                        "visible_when" to mapOf(
                            "not" to mapOf("field" to "arm_type", "in" to listOf("revolver"))
                        ),
                        "widget" to mapOf(
                            "kind" to "select",
                            "tutorial" to mapOf(
                                "title" to "Comment identifier le syst\u00e8me d'alimentation d'une arme ?",
                                "body" to "<p>Le <strong>syst\u00e8me d'alimentation</strong> est le dispositif qui am\u00e8ne les cartouches vers la chambre. Sa <strong>nature physique</strong> est un crit\u00e8re de classement&nbsp;: c'est elle, et non la simple capacit\u00e9, qui distingue une arme qui reste en cat\u00e9gorie&nbsp;C d'une arme qui bascule en&nbsp;B ou&nbsp;A.</p>\n<ol>\n  <li>Rep\u00e8re d'abord le <strong>type</strong> de dispositif&nbsp;:\n    <ul>\n      <li><strong>Magasin int\u00e9gral fixe</strong>&nbsp;: r\u00e9servoir solidaire de l'arme, non d\u00e9montable \u00e0 la main &mdash; <strong>tube</strong> sous le canon (fusil de chasse, .22&nbsp;\u00e0 r\u00e9p\u00e9tition) ou <strong>bo\u00eete fixe</strong> approvisionn\u00e9e par le dessus (clip, lame-chargeur). On le remplit cartouche par cartouche, on ne l'enl\u00e8ve pas.</li>\n      <li><strong>Chargeur amovible</strong>&nbsp;: bo\u00eetier ind\u00e9pendant que l'on <strong>extrait et r\u00e9ins\u00e8re</strong> dans un puits, sous l'arme ou dans la crosse (pistolet semi-auto, AR-15\u2026).</li>\n      <li><strong>Bande</strong>&nbsp;: chapelet de cartouches reli\u00e9 (mitrailleuse).</li>\n      <li><strong>Aucun</strong>&nbsp;: pas de r\u00e9servoir &mdash; arme \u00e0 cassure (juxtapos\u00e9, superpos\u00e9), <em>single-shot</em>, chargement direct en chambre.</li>\n    </ul>\n  </li>\n  <li><strong>La distinction d\u00e9cisive&nbsp;: amovible ou fixe&nbsp;?</strong> Le crit\u00e8re r\u00e9glementaire est \u00ab&nbsp;d\u00e9montable <strong>sans outil</strong>&nbsp;\u00bb. Cherche un <strong>bouton ou un levier de verrouillage</strong> du chargeur&nbsp;: poussoir sur le c\u00f4t\u00e9 du puits (pr\u00e8s du pontet), levier devant ou derri\u00e8re le pontet, parfois un loquet au talon de la crosse. Si une simple pression lib\u00e8re le bo\u00eetier qui tombe ou se retire \u00e0 la main&nbsp;: c'est un <strong>chargeur amovible</strong>. S'il faut un outil, ou si le r\u00e9servoir ne sort pas (on remplit par l'ouverture, cartouche par cartouche)&nbsp;: c'est un <strong>magasin int\u00e9gral fixe</strong>.</li>\n  <li>En cas de doute sur un magasin <strong>tube</strong>&nbsp;: il n'a ni puits ni bo\u00eetier d\u00e9tachable, il se recharge par une trappe ou par la fen\u00eatre d'\u00e9jection &mdash; c'est toujours un <strong>magasin int\u00e9gral fixe</strong>.</li>\n</ol>\n<p style=\"color:#6b7280;font-size:0.9em\">Rep\u00e8re r\u00e9glementaire (R.311-2) &mdash; pourquoi la distinction compte&nbsp;: pour une <strong>carabine semi-automatique</strong>, une alimentation <strong>inamovible</strong> (magasin int\u00e9gral ou barillet) limit\u00e9e \u00e0 \u2264&nbsp;3&nbsp;coups la maintient en <strong>C&nbsp;1&deg;&nbsp;a</strong> (cadre&nbsp;16, d\u00e9claration)&nbsp;; un <strong>chargeur amovible</strong>, lui, la fait relever de l'<strong>autorisation</strong> &mdash; <strong>B&nbsp;2&deg;&nbsp;a</strong> si la percussion est centrale, <strong>B&nbsp;2&deg;&nbsp;a&nbsp;bis</strong> si elle est annulaire (.22&nbsp;LR\u2026). Le <strong>surclassement par capacit\u00e9</strong> ne s'applique qu'\u00e0 une alimentation int\u00e9grante <em>ou</em> \u00e0 un chargeur amovible <strong>effectivement ins\u00e9r\u00e9</strong>&nbsp;: au-del\u00e0 des seuils, l'arme passe en A&nbsp;1&deg; (\u00e9paule semi-auto centrale &gt;&nbsp;10, annulaire &gt;&nbsp;30, poing &gt;&nbsp;20) ou en B&nbsp;2&deg;&nbsp;b (\u00e9paule \u00e0 r\u00e9p\u00e9tition manuelle &gt;&nbsp;11). Une alimentation <strong>par bande</strong> sur une <strong>\u00e9paule semi-automatique</strong> la classe directement en <strong>A&nbsp;1&deg;&nbsp;3&deg;&nbsp;ter</strong> (une vraie mitrailleuse, qui tire en rafale, rel\u00e8ve d'abord du mat\u00e9riel de guerre, A&nbsp;2&deg;&nbsp;1&deg;).</p>\n"
                            ),
                            "help" to "\u00ab Magasin int\u00e9gral fixe \u00bb = inamovible doctrinalement (cadre 16 C 1\u00b0 a). \u00ab Chargeur amovible \u00bb bascule en B-2\u00b0 a si la capacit\u00e9 d\u00e9passe les seuils. \u00ab Bande \u00bb \u2192 A 1\u00b0 3\u00b0 ter (cadre 11).",
                            "label" to "Syst\u00e8me d'alimentation",
                            "feeds" to listOf("systeme_alimentation", "capacite_alimentation"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "systeme_alimentation"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014 choisir \u2014"),
                                        mapOf(
                                            "value" to "magasin",
                                            "label" to "Magasin int\u00e9gral fixe (tube, bo\u00eete non d\u00e9montable)",
                                            "data" to mapOf("arm-type" to "pistolet,carabine,fusil,lanceur")
                                        ),
                                        mapOf(
                                            "value" to "chargeur",
                                            "label" to "Chargeur amovible (ins\u00e9r\u00e9 dans le puits)",
                                            "data" to mapOf("arm-type" to "pistolet,carabine,fusil,lanceur")
                                        ),
                                        mapOf(
                                            "value" to "bande",
                                            "label" to "Bande (mitrailleuse type MG 42 / M53 SARAC)",
                                            "data" to mapOf("arm-type" to "carabine,fusil,lanceur")
                                        )
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "capacite_magasin",
                        "visible_when" to mapOf(
                            "any" to listOf(
                                mapOf("field" to "alim", "in" to listOf("magasin", "tube", "bande")),
                                mapOf("field" to "arm_type", "in" to listOf("revolver"))
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "number",
                            "tutorial" to mapOf(
                                "title" to "Comment compter la capacit\u00e9 d'alimentation d'une arme ?",
                                "body" to "<p>La <strong>capacit\u00e9</strong> demand\u00e9e ici est le nombre de cartouches que contient le <strong>dispositif d'alimentation faisant partie int\u00e9grante de l'arme</strong> : magasin tube (fusil \u00e0 pompe, Winchester 1894), magasin bo\u00eete fixe (Mauser 98), bande, ou barillet d'un revolver. Le nom du champ (\u00ab magasin \u00bb) est historique ; il couvre tous ces dispositifs int\u00e9graux. Pour un chargeur <em>amovible</em> ins\u00e9r\u00e9 par le d\u00e9tenteur, il existe un champ s\u00e9par\u00e9 : ce champ-ci ne s'affiche que pour une alimentation int\u00e9grale.</p>\n<ol>\n  <li>Compte uniquement les cartouches que le <strong>magasin / la bande / le barillet</strong> peut contenir.</li>\n  <li><strong>Ne compte PAS la cartouche d\u00e9j\u00e0 engag\u00e9e dans la chambre</strong> (le \u00ab +1 \u00bb). La valeur attendue est la capacit\u00e9 <em>hors chambre</em> : un fusil annonc\u00e9 \u00ab 5 coups \u00bb (4 au magasin + 1 en chambre) se saisit <strong>4</strong>.</li>\n  <li>Si l'arme se charge uniquement par un chargeur amovible (aucun magasin int\u00e9gral), ce champ ne te sera pas pos\u00e9 : choisis \u00ab chargeur amovible \u00bb comme type d'alimentation, puis renseigne la capacit\u00e9 du chargeur dans la question d\u00e9di\u00e9e.</li>\n  <li>Reporte un <strong>nombre entier</strong> de cartouches (ex. 6 pour un barillet de revolver, 10 pour un magasin de carabine).</li>\n</ol>\n<p>Pourquoi ce compte est important : au-del\u00e0 d'un certain nombre de cartouches, une arme bascule en cat\u00e9gorie A (interdite, d\u00e9rogations sportives possibles). Les seuils d\u00e9pendent du type d'arme :</p>\n<ul>\n  <li><strong>Arme de poing</strong> : capacit\u00e9 &gt; <strong>20</strong> \u2192 A 1\u00b0 2\u00b0 (R.311-2 A 1\u00b0 2\u00b0).</li>\n  <li><strong>Arme d'\u00e9paule semi-automatique \u00e0 percussion centrale</strong> : &gt; <strong>10</strong> \u2192 A 1\u00b0 3\u00b0 bis (R.311-2 A 1\u00b0 3\u00b0 bis).</li>\n  <li><strong>Arme d'\u00e9paule semi-automatique \u00e0 percussion annulaire</strong> : &gt; <strong>30</strong> \u2192 A 1\u00b0 3\u00b0 (R.311-2 A 1\u00b0 3\u00b0).</li>\n  <li><strong>Arme d'\u00e9paule \u00e0 r\u00e9p\u00e9tition manuelle</strong> : &gt; <strong>30</strong> \u2192 A 1\u00b0 3\u00b0 quater (R.311-2 A 1\u00b0 3\u00b0 quater).</li>\n</ul>\n<p>C'est le nombre <strong>hors chambre</strong> qui est compar\u00e9 \u00e0 ces seuils, donc renseigne-le exactement : un coup d'\u00e9cart peut changer le classement (les comparaisons sont strictes : par exemple 20 ne surclasse pas une arme de poing, mais 21 oui).</p>\n<p style=\"color:#6b7280;font-size:0.9em\">Rep\u00e8re r\u00e9glementaire : convention de comptage hors chambre (le \u00ab +1 \u00bb de la chambre n'est pas compt\u00e9) appliqu\u00e9e par le moteur dans <em>_build_profile</em>, qui synth\u00e9tise <em>capacite_alimentation</em> \u00e0 partir de <em>capacite_magasin</em> ; seuils de cat\u00e9gorie A issus des r\u00e8gles E_cal_05 (poing &gt; 20), E_cal_07 (\u00e9paule centrale &gt; 10), E_cal_06 (\u00e9paule annulaire &gt; 30) et E_cal_02 (\u00e9paule manuelle &gt; 30) de rules.yaml.</p>\n"
                            ),
                            "help" to "Cadre 13 (fusil pompe \u2264 4 \u2192 C 1\u00b0 d), cadre 12 (>20 / >10 / >30 selon mode & percussion).",
                            "label" to "Capacit\u00e9 (magasin / barillet / bande)",
                            "feeds" to listOf("capacite_magasin", "capacite_alimentation"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "number",
                                    "emits" to mapOf("criterion" to "capacite_magasin"),
                                    "min" to 0,
                                    "placeholder" to "ex. 6"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "chargeur_monte",
                        "visible_when" to mapOf("field" to "alim", "in" to listOf("chargeur")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "help" to "Le surclassement par capacit\u00e9 (R.311-2 A 1\u00b0 2\u00b0 / 3\u00b0 / 3\u00b0 bis) ne s'applique que si un chargeur est ins\u00e9r\u00e9.",
                            "feeds" to listOf("chargeur_monte", "capacite_alimentation"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "chargeur_monte"),
                                    "label" to "Un chargeur amovible est actuellement ins\u00e9r\u00e9 dans l'arme"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "capacite_chargeur_monte",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("field" to "alim", "in" to listOf("chargeur")),
                                mapOf("flag" to "chargeur_monte")
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "number",
                            "help" to "Un chargeur de cat\u00e9gorie A mont\u00e9 sur l'arme la fait passer en cat\u00e9gorie A (R.311-2 A 1\u00b0 2\u00b0 et suivants).",
                            "label" to "Capacit\u00e9 du chargeur mont\u00e9 (cartouches)",
                            "feeds" to listOf("capacite_chargeur_monte", "capacite_alimentation"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "number",
                                    "emits" to mapOf("criterion" to "capacite_chargeur_monte"),
                                    "min" to 0,
                                    "placeholder" to "ex. 17"
                                )
                            )
                        )
                    )
                )
            ),
            mapOf(
                "id" to "encombrement",
                "title" to "Encombrement",
                "visible_when" to mapOf(
                    "all" to listOf(
                        mapOf("kind" to listOf("poing", "epaule")),
                        mapOf("usage_not_in" to "usage_alarme"),
                        mapOf("usage_not_in" to "usage_non_arme")
                    )
                ),
                "fields" to listOf(
                    mapOf(
                        "id" to "longueur_totale",
                        "widget" to mapOf(
                            "kind" to "number",
                            "help" to "\u2264 80 cm sur \u00e9paule \u2192 cadre 14 encombrement (B 2\u00b0 c/d).",
                            "tutorial" to mapOf(
                                "title" to "Comment mesurer la longueur totale d'une arme d'\u00e9paule ?",
                                "body" to "<p>La <strong>longueur totale</strong> est la distance entre les deux\nextr\u00e9mit\u00e9s de l'arme assembl\u00e9e et pr\u00eate au tir.</p>\n<ol>\n  <li>Pose l'arme le long d'un m\u00e8tre ruban ou d'un r\u00e9glet, sur une surface plane.</li>\n  <li>Mesure du <strong>point le plus recul\u00e9 de la crosse</strong> jusqu'\u00e0 la\n      <strong>bouche du canon</strong> (extr\u00e9mit\u00e9 avant).</li>\n  <li>Si des \u00e9lements amovibles sont mont\u00e9s au bout du canon (r\u00e9ducteur de son, cache flamme)\n      ils ne doivent <strong>pas</strong> \u00eatre inclus dans la mesure</li>\n  <li>Crosse <strong>r\u00e9tract\u00e9e</strong> ou <strong>repli\u00e9e</strong>.</li>\n  <li>Reporte la valeur <strong>en millim\u00e8tres</strong> (ex. 1100 mm = 110 cm).</li>\n</ol>\n<p style=\"color:#6b7280;font-size:0.9em\">Rep\u00e8re r\u00e9glementaire : une arme\nd'\u00e9paule dont la longueur \u2264 80 cm bascule en cat\u00e9gorie B au titre de\nl'encombrement (cadre 14, B 2\u00b0 c/d).</p>\n"
                            ),
                            "label" to "Longueur totale (mm)",
                            "feeds" to listOf("longueur_totale_mm"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "number",
                                    "emits" to mapOf("criterion" to "longueur_totale_mm"),
                                    "min" to 0,
                                    "placeholder" to "ex. 1000"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "longueur_reductible_60cm",
                        "visible_when" to mapOf("kind" to listOf("epaule")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "help" to "Sur \u00e9paule semi-auto \u2192 A 1\u00b0 12\u00b0 si r\u00e9ductible < 60 cm.",
                            "feeds" to listOf("longueur_reductible_60cm"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "longueur_reductible_60cm"),
                                    "label" to "Crosse r\u00e9ductible (pliable, t\u00e9lescopique ou amovible sans outils)"
                                )
                            )
                        )
                    )
                )
            ),
            mapOf(
                "id" to "historique",
                "title" to "Arme d'\u00e9poque / historique",
                "visible_when" to mapOf(
                    "all" to listOf(
                        mapOf("kind" to listOf("poing", "epaule")),
                        mapOf("usage_not_in" to "usage_non_arme")
                    )
                ),
                "fields" to listOf(
                    mapOf(
                        "id" to "derivee_automatique",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("usage_not_in" to "usage_alarme"),
                                mapOf("usage_not_in" to "usage_defense")
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "tutorial" to mapOf(
                                "title" to "Qu'est-ce qu'une arme \u00ab d\u00e9riv\u00e9e d'une arme \u00e0 r\u00e9p\u00e9tition automatique \u00bb ?",
                                "body" to "<p>Coche cette case lorsque l'arme est une <strong>version civile (semi-automatique, \u00e0 un coup ou \u00e0 r\u00e9p\u00e9tition manuelle) d'un mod\u00e8le qui, \u00e0 l'origine, \u00e9tait une arme \u00e0 r\u00e9p\u00e9tition <em>automatique</em></strong> (un fusil d'assaut ou un pistolet-mitrailleur militaire tirant en rafale). C'est la <strong>filiation du mod\u00e8le</strong> qui compte, pas le fonctionnement actuel de l'exemplaire que tu as en main.</p>\n<p>Cas typiques vis\u00e9s : AR-15 (d\u00e9riv\u00e9 du M16), HK33, AK / AK-15, FAL, Galil, VZ58, M16A1\u2026</p>\n<ol>\n  <li>Demande-toi de <strong>quel mod\u00e8le d'origine l'arme descend</strong> : son nom, sa silhouette ou sa documentation renvoient-ils \u00e0 un fusil d'assaut ou un PM militaire connu&nbsp;? (un AR-15 descend du M16, etc.)</li>\n  <li>Indices de suspicion pour un n\u00e9ophyte : <strong>d\u00e9signation reprenant celle d'un mod\u00e8le de l'arm\u00e9e</strong> dont la version d'origine <strong>tirait en rafale</strong>, ou mention \u00ab semi-auto \u00bb d'un tel mod\u00e8le.</li>\n  <li>Si l'arme descend bien d'un mod\u00e8le <strong>automatique</strong> d'origine \u2192 <strong>coche la case</strong>, m\u00eame si l'exemplaire ne tire plus qu'en semi-automatique, coup par coup ou \u00e0 r\u00e9p\u00e9tition manuelle.</li>\n  <li>En cas de doute sur la filiation exacte du mod\u00e8le, laisse la question \u00e0 l'expert plut\u00f4t que de cocher au hasard.</li>\n</ol>\n<p><strong>Pourquoi est-ce class\u00e9 A (interdit) m\u00eame en semi-automatique&nbsp;?</strong> Parce que la r\u00e9glementation vise la <strong>famille du mod\u00e8le</strong>, pas seulement le mode de tir : une arme \u00e0 feu d\u00e9riv\u00e9e d'une arme \u00e0 r\u00e9p\u00e9tition automatique est class\u00e9e en cat\u00e9gorie A m\u00eame apr\u00e8s transformation en semi-auto, en manuel ou en un coup.</p>\n<p><strong>\u00c0 ne pas confondre avec \u00ab apparence d'arme automatique \u00bb</strong> (question pos\u00e9e plus bas) : celle-ci vise une <strong>arme d'\u00e9paule semi-automatique</strong> qui <em>ressemble</em> \u00e0 une automatique (look AK/AR-15, mais aussi la carabine <strong>USM1</strong>) <strong>sans en descendre</strong> \u2014 c'est un classement en B 2\u00b0 e, moins s\u00e9v\u00e8re. Le M1 Carbine (USM1) \u00e9tait d'origine semi-automatique : il rel\u00e8ve de cette case \u00ab apparence \u00bb, <strong>pas</strong> de la filiation automatique. Ici, au contraire, il y a une <strong>vraie filiation</strong> avec un mod\u00e8le qui tirait en rafale \u2192 cat\u00e9gorie A.</p>\n<p style=\"color:#6b7280;font-size:0.9em\">Rep\u00e8re r\u00e9glementaire : CSI R.311-2, A 1\u00b0 11\u00b0 (cadre 6 du logigramme). Toute arme \u00e0 feu d\u00e9riv\u00e9e d'une arme \u00e0 r\u00e9p\u00e9tition automatique (HK33, AK, AR-15, M16A1, VZ58\u2026) est class\u00e9e A 1\u00b0 11\u00b0, quelle que soit la cible de transformation (semi-auto, manuel ou un coup).</p>\n"
                            ),
                            "help" to "Cadre 6 \u2192 A 1\u00b0 11\u00b0.",
                            "feeds" to listOf("derivee_automatique"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "derivee_automatique"),
                                    "label" to "D\u00e9riv\u00e9e d'une arme \u00e0 r\u00e9p\u00e9tition automatique (HK33, AK-15, AR-15, USM1\u2026)"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "version_modernisee",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("usage_not_in" to "usage_alarme"),
                                mapOf("usage_not_in" to "usage_defense")
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "help" to "Une arme d'origine (mod\u00e8le pr\u00e9-1900, D e historique) PERD le statut D e si elle a subi une MODIFICATION MAJEURE au sens des lignes directrices SCAE (sept. 2023). Le seuil d\u00e9pend du type d'arme : \u2022 arme de poing \u2192 modification post\u00e9rieure au 1er janvier 1914 (rechambrage dans un calibre cr\u00e9\u00e9 apr\u00e8s 1914, changement d'un \u00e9l\u00e9ment essentiel post-1914, reconditionnement post-1914, ou mod\u00e9rateur de son fixe) ; \u2022 \u00e9paule \u00e0 canon ray\u00e9, canon lisse ou arme mixte \u00e0 un coup \u2192 post\u00e9rieure au 1er janvier 1946 (rechambrage post-1946, canon raccourci \u2264 45 cm, longueur totale \u2264 80 cm, passage de la r\u00e9p\u00e9tition manuelle au semi-automatique, ou mod\u00e9rateur fixe). Les retouches mineures (vis\u00e9e, longueur de canon, s\u00fbret\u00e9, appellation) ne d\u00e9classent pas.",
                            "feeds" to listOf("version_modernisee"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "version_modernisee"),
                                    "label" to "Version modernis\u00e9e (modification majeure SCAE)"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "systeme_mecanique",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("kind" to listOf("epaule")),
                                mapOf("usage_not_in" to "usage_alarme"),
                                mapOf("usage_not_in" to "usage_defense")
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "select",
                            "help" to "Fallback D-e cadre 4 pour les originaux pr\u00e9-1900 sur ces 3 syst\u00e8mes.",
                            "label" to "Syst\u00e8me m\u00e9canique militaire",
                            "feeds" to listOf("systeme_mecanique"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "systeme_mecanique"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014 sans particularit\u00e9 \u2014"),
                                        mapOf("value" to "Mauser 1898", "label" to "Mauser 1898 (Gew 98, K98k\u2026)"),
                                        mapOf("value" to "Mosin-Nagant 1891", "label" to "Mosin-Nagant 1891"),
                                        mapOf("value" to "Berthier", "label" to "Berthier (Mle 1890, 1892\u2026)")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "type_arme_militaire",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("kind" to listOf("poing", "epaule")),
                                mapOf("usage_not_in" to "usage_alarme"),
                                mapOf("usage_not_in" to "usage_defense")
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "select",
                            "web_only" to true,
                            "help" to "A 2\u00b0 1\u00b0 sur une arme l\u00e9g\u00e8re (interdit) : (a) DISPOSITIF additionnel d'augmentation de la cadence / tir en rafale (bump-stock) \u2014 ce N'EST PAS un \u00e9l\u00e9ment d'arme au sens du CSI ; (b) \u00c9L\u00c9MENT sp\u00e9cifiquement con\u00e7u pour une arme \u00e0 r\u00e9p\u00e9tition automatique. Le mat\u00e9riel de guerre AUTONOME (canon, char\u2026) se choisit au niveau \u00ab Type d'arme \u00bb.",
                            "label" to "Dispositif ou \u00e9l\u00e9ment de mat\u00e9riel de guerre",
                            "feeds" to listOf("type_arme_militaire"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "type_arme_militaire"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014 Aucun \u2014"),
                                        mapOf(
                                            "value" to "dispositif_rafale",
                                            "label" to "Dispositif de tir en rafale / bump-stock"
                                        ),
                                        mapOf(
                                            "value" to "element_arme_auto",
                                            "label" to "\u00c9l\u00e9ment sp\u00e9cifique d'arme automatique"
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            ),
            mapOf(
                "id" to "divers",
                "title" to "Statut juridique et transformations",
                "visible_when" to mapOf(
                    "all" to listOf(
                        mapOf("kind" to listOf("poing", "epaule")),
                        mapOf("usage_not_in" to "usage_alarme"),
                        mapOf("usage_not_in" to "usage_non_arme")
                    )
                ),
                "fields" to listOf(
                    mapOf(
                        "id" to "procede_neutralisation",
                        "widget" to mapOf(
                            "kind" to "select",
                            "label" to "Neutralisation",
                            "feeds" to listOf("procede_neutralisation"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "procede_neutralisation"),
                                    "options" to listOf(
                                        mapOf("value" to "aucune", "label" to "Aucune (arme fonctionnelle)"),
                                        mapOf(
                                            "value" to "ue_2015_2403",
                                            "label" to "Proc\u00e9d\u00e9 UE 2015/2403 (depuis le 13/06/2017)"
                                        ),
                                        mapOf(
                                            "value" to "national_pre_2017",
                                            "label" to "Proc\u00e9d\u00e9 national (avant le 13/06/2017)"
                                        ),
                                        mapOf("value" to "aucun_procede_reconnu", "label" to "Sans proc\u00e9d\u00e9 reconnu")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "coupe_didactique",
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "feeds" to listOf("coupe_didactique"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "coupe_didactique"),
                                    "label" to "Coupe didactique (pr\u00e9sentation p\u00e9dagogique)"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "date_neutralisation",
                        "visible_when" to mapOf("flag" to "procede_set"),
                        "widget" to mapOf(
                            "kind" to "date",
                            "label" to "Date de neutralisation",
                            "help" to "Cadre 3 ligne 3 : UE 2015/2403 \u2265 13/06/2017 \u2192 C 9\u00b0 D\u00e9claration.",
                            "feeds" to listOf("date_neutralisation"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "date",
                                    "emits" to mapOf("criterion" to "date_neutralisation"),
                                    "placeholder" to "AAAA-MM-JJ"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "initialement_classee",
                        "visible_when" to mapOf("flag" to "coupe_didactique"),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "help" to "Gate du cadre 3 : un objet sans \u00e9l\u00e9ment d'arme fonctionnel \u00e0 l'origine n'entre pas dans le cadre, il reste non class\u00e9.",
                            "feeds" to listOf(
                                "initialement_classee",
                                "category_originelle",
                                "category_originelle_base",
                                "category_originelle_sub"
                            ),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "initialement_classee"),
                                    "label" to "L'arme \u00e9tait initialement class\u00e9e avant transformation"
                                )
                            )
                        )
                    )
                )
            ),
            mapOf(
                "id" to "specifiques",
                "title" to "Caract\u00e9ristiques",
                "visible_when" to mapOf("const" to true),
                "fields" to listOf(
                    mapOf(
                        "id" to "arm_type_subpick",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("kind" to listOf("epaule")),
                                mapOf("usage_not_in" to "usage_alarme"),
                                mapOf("usage_not_in" to "usage_non_arme")
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "select",
                            "help" to "Auto-corrig\u00e9 selon le calibre saisi en section 2 (chasse 2/4/8/10/12/14/16/20/24/28/32/36/.410 \u2192 fusil).",
                            "label" to "Forme pr\u00e9cise",
                            "feeds" to listOf("arm_type"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "arm_type"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014 choisir \u2014"),
                                        mapOf("value" to "carabine", "label" to "Carabine"),
                                        mapOf("value" to "fusil", "label" to "Fusil (calibre de chasse)")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "arm_type_subpick_poing",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("kind" to listOf("poing")),
                                mapOf("usage_not_in" to "usage_alarme"),
                                mapOf("usage_not_in" to "usage_non_arme")
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "select",
                            "help" to "Un revolver loge les cartouches dans un barillet (cylindre rotatif) ; un pistolet les alimente par chargeur ou magasin.",
                            "label" to "Forme pr\u00e9cise",
                            "feeds" to listOf("arm_type"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "arm_type"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014 pistolet ou revolver ? \u2014"),
                                        mapOf("value" to "pistolet", "label" to "Pistolet"),
                                        mapOf("value" to "revolver", "label" to "Revolver")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "arm_category_functionnelle",
                        "visible_when" to mapOf("kind" to listOf("poing", "epaule")),
                        "widget" to mapOf(
                            "kind" to "select",
                            "help" to "Auto-d\u00e9tect\u00e9 \u00e0 partir du calibre saisi en section 2 (PAK, Blanc, Knall \u2192 alarme ; 44/83, 12/50 SAPL\u2026 \u2192 lanceur de d\u00e9fense). \u00ab Lanceur de balles de d\u00e9fense \u00bb fait appara\u00eetre les mod\u00e8les nominatifs (Flash-Ball, MR35\u2026).",
                            "label" to "Usage particulier",
                            "feeds" to listOf("arm_category_functionnelle"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "arm_category_functionnelle"),
                                    "options" to listOf(
                                        mapOf(
                                            "value" to "",
                                            "label" to "\u2014 aucun (arme \u00e0 feu standard) \u2014",
                                            "group" to ""
                                        ),
                                        mapOf(
                                            "value" to "alarme_signalisation",
                                            "label" to "Arme d'alarme et de signalisation (tire \u00e0 blanc, fumig\u00e8ne)",
                                            "group" to "Arme \u00e0 feu \u2014 cat\u00e9gorie fonctionnelle"
                                        ),
                                        mapOf(
                                            "value" to "arme_spectacle",
                                            "label" to "Arme de spectacle (cin\u00e9ma, th\u00e9\u00e2tre)",
                                            "group" to "Arme \u00e0 feu \u2014 cat\u00e9gorie fonctionnelle"
                                        ),
                                        mapOf(
                                            "value" to "lanceur_balles_caoutchouc",
                                            "label" to "Lanceur de balles de d\u00e9fense (caoutchouc \u2014 Flash-Ball, MR35\u2026)",
                                            "group" to "Arme \u00e0 feu \u2014 cat\u00e9gorie fonctionnelle"
                                        ),
                                        mapOf(
                                            "value" to "arme_incapacitante_mecanique",
                                            "label" to "Dispositif m\u00e9canique d'immobilisation (lance-filets, etc.)",
                                            "group" to "Arme \u00e0 feu \u2014 cat\u00e9gorie fonctionnelle"
                                        ),
                                        mapOf(
                                            "value" to "lance_grenades",
                                            "label" to "Lance-grenade (mat\u00e9riel de guerre)",
                                            "group" to "Arme \u00e0 feu \u2014 cat\u00e9gorie fonctionnelle",
                                            "description" to "Mat\u00e9riel de guerre (R311-2). Le lance-grenades est l'un des syst\u00e8mes d'artillerie de la rubrique verbatim \u00ab Canons, obusiers, mortiers, lance-roquettes et lance-grenades, de tous calibres, lance-projectiles et syst\u00e8mes de projection sp\u00e9cifiquement destin\u00e9s \u00e0 l'usage militaire ou au maintien de l'ordre, ainsi que leurs tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs \u00bb. Syst\u00e8me lan\u00e7ant des grenades, de tous calibres, \u00e0 usage militaire ou de maintien de l'ordre \u2014 couvre aussi ses \u00e9l\u00e9ments \u00e9num\u00e9r\u00e9s (tourelles, aff\u00fbts, bouches \u00e0 feu, tubes de lancement, lanceurs \u00e0 munition int\u00e9gr\u00e9e, culasses, tra\u00eeneaux, freins et r\u00e9cup\u00e9rateurs)."
                                        ),
                                        mapOf(
                                            "value" to "signalisation",
                                            "label" to "Dispositif de signalisation / lance-fus\u00e9e (d\u00e9tresse)",
                                            "group" to "Dispositif non-arme (R.311-1 IV \u2192 non class\u00e9e)"
                                        ),
                                        mapOf(
                                            "value" to "sauvetage",
                                            "label" to "Dispositif de sauvetage (lance-amarre\u2026)",
                                            "group" to "Dispositif non-arme (R.311-1 IV \u2192 non class\u00e9e)"
                                        ),
                                        mapOf(
                                            "value" to "abattage",
                                            "label" to "Outil d'abattage (pistolet \u00e0 tige perforante\u2026)",
                                            "group" to "Dispositif non-arme (R.311-1 IV \u2192 non class\u00e9e)"
                                        ),
                                        mapOf(
                                            "value" to "peche_harpon",
                                            "label" to "Fusil/pistolet de p\u00eache au harpon",
                                            "group" to "Dispositif non-arme (R.311-1 IV \u2192 non class\u00e9e)"
                                        ),
                                        mapOf(
                                            "value" to "industriel_ou_technique",
                                            "label" to "Usage industriel ou technique (scellement, cloueur\u2026)",
                                            "group" to "Dispositif non-arme (R.311-1 IV \u2192 non class\u00e9e)"
                                        )
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "energie_j",
                        "visible_when" to mapOf("kind" to listOf("lanceur_pression")),
                        "widget" to mapOf(
                            "kind" to "number",
                            "help" to "Seuils doctrinaux : 2 J (airsoft \u2194 paintball CO2), 20 J (paintball \u2194 PCP haute \u00e9nergie), 4 J (exception poing automatique gaz).",
                            "tutorial" to mapOf(
                                "title" to "Qu'est-ce que l'\u00e9nergie \u00e0 la bouche et comment l'obtenir ?",
                                "body" to "<p>L'<strong>\u00e9nergie \u00e0 la bouche</strong> est l'\u00e9nergie cin\u00e9tique du projectile\nau moment o\u00f9 il quitte le canon. Elle se calcule par <strong>E&nbsp;=&nbsp;&frac12;&nbsp;m&nbsp;v&sup2;</strong>\n(m&nbsp;=&nbsp;masse en kg, v&nbsp;=&nbsp;vitesse en m/s) et s'exprime en\n<strong>joules&nbsp;(J)</strong>. Elle ne concerne ici que les\n<strong>lanceurs \u00e0 pression</strong> (air comprim\u00e9, CO2, ressort, PCP).</p>\n<ol>\n  <li>Le plus simple&nbsp;: rel\u00e8ve la valeur sur la <strong>fiche technique du\n      constructeur</strong> (souvent en joules ; parfois en pieds-livres&nbsp;:\n      1&nbsp;ft&middot;lb&nbsp;&asymp;&nbsp;1,356&nbsp;J).</li>\n  <li>Sinon, mesure la <strong>vitesse</strong> au <strong>chronographe</strong>,\n      connais la <strong>masse</strong> du projectile (sur la bo\u00eete, en grammes),\n      puis applique E&nbsp;=&nbsp;&frac12;&nbsp;m&nbsp;v&sup2;. Ex.&nbsp;: bille de\n      0,20&nbsp;g (0,0002&nbsp;kg) \u00e0 90&nbsp;m/s &rarr; E&nbsp;&asymp;&nbsp;0,8&nbsp;J.</li>\n  <li>Reporte la valeur <strong>en joules</strong>.</li>\n</ol>\n<p>Les <strong>seuils</strong> qui changent le classement&nbsp;:</p>\n<ul>\n  <li><strong>&lt;&nbsp;2&nbsp;J</strong> (projectile non m\u00e9tallique ou gaz)&nbsp;:\n      <strong>pas une arme</strong> au sens du code (loisir).</li>\n  <li><strong>2&nbsp;\u00e0&nbsp;&lt;&nbsp;20&nbsp;J</strong>&nbsp;: cat\u00e9gorie <strong>D</strong> (libre).</li>\n  <li><strong>&ge;&nbsp;20&nbsp;J</strong>&nbsp;: cat\u00e9gorie <strong>C</strong> (d\u00e9claration).</li>\n  <li><strong>&gt;&nbsp;4&nbsp;J</strong> pour une <strong>arme de poing automatique</strong>\n      \u00e0 gaz/air comprim\u00e9&nbsp;: cat\u00e9gorie <strong>B</strong> (autorisation).</li>\n</ul>\n<p style=\"color:#6b7280;font-size:0.9em\">Rep\u00e8re r\u00e9glementaire&nbsp;: 2&nbsp;J = R.311-1&nbsp;IV\n(en de\u00e7\u00e0, non class\u00e9 <strong>si projectile non m\u00e9tallique ou gaz</strong>, hors armes de\nd\u00e9fense non-l\u00e9tales)&nbsp;; 2&nbsp;&le;&nbsp;E&nbsp;&lt;&nbsp;20&nbsp;J &rarr; D&nbsp;h&nbsp;;\nE&nbsp;&ge;&nbsp;20&nbsp;J &rarr; C&nbsp;4&deg;&nbsp;; poing automatique gaz/air\n&gt;&nbsp;4&nbsp;J &rarr; B&nbsp;9&deg; (arr\u00eat\u00e9 du 11/09/1995).</p>\n"
                            ),
                            "label" to "\u00c9nergie \u00e0 la bouche (joules)",
                            "feeds" to listOf("energie_bouche_j"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "number",
                                    "emits" to mapOf("criterion" to "energie_bouche_j"),
                                    "min" to 0,
                                    "step" to 0.1,
                                    "placeholder" to "ex. 10"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "poincon",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("kind" to listOf("poing")),
                                mapOf("usage_in" to "usage_alarme")
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "multiselect",
                            "help" to "Maintenir Ctrl/\u2318 pour s\u00e9lectionner plusieurs poin\u00e7ons. PTB \u2192 D-i (Zoraki, Ekol PTB) ; absence de PTB \u2192 potentiel B 9\u00b0 (cadre 5 exception non-PTB).",
                            "label" to "Poin\u00e7ons sur l'arme",
                            "feeds" to listOf("poincons"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "multiselect",
                                    "emits" to mapOf("criterion" to "poincons"),
                                    "options" to listOf(
                                        mapOf(
                                            "value" to "PTB",
                                            "label" to "PTB (Physikalisch-Technische Bundesanstalt \u2014 alarme conforme)"
                                        ),
                                        mapOf("value" to "PTC", "label" to "PTC (variante PTB)"),
                                        mapOf("value" to "BPP", "label" to "BPP (Banc d'\u00e9preuve fran\u00e7ais)"),
                                        mapOf("value" to "CE", "label" to "CE")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "pyrotechnique",
                        "visible_when" to mapOf("const" to false),
                        "widget" to mapOf("kind" to "internal")
                    ),
                    mapOf(
                        "id" to "arme_blanche",
                        "visible_when" to mapOf("kind" to listOf("arme_blanche")),
                        "widget" to mapOf("kind" to "internal")
                    ),
                    mapOf(
                        "id" to "aerosol_capacity",
                        "visible_when" to mapOf("kind" to listOf("aerosol")),
                        "widget" to mapOf(
                            "kind" to "number",
                            "help" to "Seuil B 8\u00b0 / D b : 100 ml.",
                            "label" to "Capacit\u00e9 (ml)",
                            "feeds" to listOf("aerosol_capacity_ml"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "number",
                                    "emits" to mapOf("criterion" to "aerosol_capacity_ml"),
                                    "min" to 0,
                                    "placeholder" to "ex. 75"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "impulsion_elec_mode",
                        "visible_when" to mapOf("kind" to listOf("impulsion_elec")),
                        "widget" to mapOf(
                            "kind" to "select",
                            "label" to "Mode d'action",
                            "feeds" to listOf("arm_category_functionnelle"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "arm_category_functionnelle"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014 ne sait pas \u2014"),
                                        mapOf(
                                            "value" to "arme_impulsion_electrique_distance",
                                            "label" to "\u00c0 distance (taser projetant des fl\u00e9chettes)"
                                        ),
                                        mapOf(
                                            "value" to "arme_impulsion_electrique_contact",
                                            "label" to "\u00c0 bout touchant (\u00e9lectrochoc poign\u00e9e)"
                                        )
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "coup_poing_americain_integre",
                        "visible_when" to mapOf(
                            "any" to listOf(
                                mapOf("kind" to listOf("poing", "aerosol", "impulsion_elec")),
                                mapOf("field" to "blanche_main", "in" to listOf("couteau"))
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "help" to "\u00c0 cocher si l'arme (couteau, pistolet, a\u00e9rosol ou arme \u00e0 impulsion \u00e9lectrique) int\u00e8gre un coup-de-poing am\u00e9ricain. \u2192 A 1\u00b0 14\u00b0 interdit (le coup-de-poing domine le classement de l'arme de base \u2014 R311-2 A 1\u00b0 14\u00b0, armes mixtes, arr\u00eat\u00e9 du 4 juillet 2025). EXCEPTION r\u00e9serv\u00e9e aux LAMES : un mixte coup-de-poing + couteau d'un mod\u00e8le ant\u00e9rieur au 1er janvier 1946 est en D a \u2014 renseigne l'ann\u00e9e du mod\u00e8le (ou la case d'\u00e9poque). A\u00e9rosols / armes \u00e0 impulsion \u00e9lectrique : pas de bande de date, toujours A 1\u00b0 14\u00b0.",
                            "feeds" to listOf("coup_poing_americain_integre"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "coup_poing_americain_integre"),
                                    "label" to "Int\u00e8gre un coup-de-poing am\u00e9ricain"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "annee_modele",
                        "visible_when" to mapOf(
                            "any" to listOf(
                                mapOf(
                                    "all" to listOf(
                                        mapOf("kind" to listOf("poing", "epaule")),
                                        mapOf("usage_not_in" to "usage_non_arme"),
                                        mapOf("usage_not_in" to "usage_defense")
                                    )
                                ),
                                mapOf(
                                    "field" to "blanche_main",
                                    "in" to listOf(
                                        "couteau",
                                        "matraque",
                                        "projecteur_hypodermique",
                                        "etoile_jet",
                                        "coup_poing_americain"
                                    )
                                )
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "group",
                            "tutorial" to mapOf(
                                "title" to "Comment \u00e9tablir l'ann\u00e9e du mod\u00e8le d'une arme d'\u00e9poque (et ce que \u00e7a change) ?",
                                "body" to "<p>Ce qui compte ici, c'est l'<strong>ann\u00e9e du MOD\u00c8LE</strong> (la date de conception du design : brevet, mise sur le march\u00e9, adoption par une arm\u00e9e), <strong>PAS l'ann\u00e9e de fabrication</strong> de l'exemplaire que tu as en main. Un revolver fabriqu\u00e9 en 1920 mais dont le mod\u00e8le a \u00e9t\u00e9 con\u00e7u en 1893 est un mod\u00e8le \u00ab ant\u00e9rieur \u00e0 1900 \u00bb. Un mod\u00e8le con\u00e7u avant le 1er janvier 1900, sauf exception, rel\u00e8ve de la cat\u00e9gorie <strong>D e</strong> (arme historique d'origine, acquisition et d\u00e9tention libres, hors mineurs).</p>\n\n<p>Pour dater le <em>mod\u00e8le</em> (et non l'exemplaire), proc\u00e8de dans cet ordre :</p>\n<ol>\n  <li><strong>D\u00e9signation du mod\u00e8le par le fabricant ou l'arm\u00e9e.</strong> Beaucoup d'armes portent leur ann\u00e9e de mod\u00e8le dans leur nom officiel (\u00ab Revolver fran\u00e7ais mod\u00e8le 1892 \u00bb, \u00ab Lebel mod\u00e8le 1886 \u00bb). Cette ann\u00e9e de conception prime : un mousqueton \u00ab R35 \u00bb retravaill\u00e9 en 1935 reste un mod\u00e8le 1886 ; un Colt New Army marqu\u00e9 de brevets 1884-1895 reste pr\u00e9-1900 m\u00eame si l'exemplaire est sorti d'usine en 1904.</li>\n  <li><strong>Dernier brevet connu</strong> (crit\u00e8re principal des lignes directrices SCAE). Les brevets sont archiv\u00e9s et consultables : on retient la date du <em>dernier</em> brevet du mod\u00e8le. \u00c0 d\u00e9faut, on utilise la <strong>premi\u00e8re mise sur le march\u00e9</strong>, et \u00e0 d\u00e9faut l'<strong>adoption r\u00e9glementaire par des forces \u00e9tatiques</strong>.</li>\n  <li><strong>Marquages et poin\u00e7ons de banc d'\u00e9preuve.</strong> Ils datent surtout la <em>fabrication</em> de l'exemplaire (utile comme borne, \u00e0 ne pas confondre avec la date du mod\u00e8le) :\n    <ul>\n      <li>Saint-\u00c9tienne : \u00ab F couronn\u00e9 \u00bb pour la poudre noire ; marque <strong>PM</strong> (poudre M, fusils finis \u00e0 partir de 1898), <strong>PS</strong> (poudres J ou S, 1897-1923), <strong>PT</strong> (poudre sans fum\u00e9e).</li>\n      <li>Li\u00e8ge (Belgique) : ovale <strong>ELG</strong> + lettre-mill\u00e9sime de fabrication (a = 1922, b = 1923\u2026 jusqu'\u00e0 y = 1946) et \u00ab PV \u00bb \u00e9toil\u00e9/couronn\u00e9 pour la poudre sans fum\u00e9e depuis 1898.</li>\n    </ul>\n  </li>\n  <li><strong>Plage de num\u00e9ros de s\u00e9rie.</strong> Pour certains mod\u00e8les, le num\u00e9ro situe l'exemplaire dans le temps (cela sert aussi \u00e0 trancher des exclusions, voir plus bas le Colt SAA 1873).</li>\n  <li><strong>En cas de doute, recours \u00e0 un expert ou \u00e0 l'UFA.</strong> Utiliser la date de fabrication (souvent absente ou d\u00e9truite) plut\u00f4t que celle du mod\u00e8le cr\u00e9erait, selon l'UFA, d'\u00ab interminables querelles d'experts \u00bb et une ins\u00e9curit\u00e9 juridique : c'est bien le <em>mod\u00e8le document\u00e9</em> qui fait foi.</li>\n</ol>\n\n<p><strong>Deux pi\u00e8ges \u00e0 \u00e9viter.</strong> Une <strong>r\u00e9plique moderne</strong> (Uberti, Pietta, Pedersoli, Chiappa\u2026) n'est PAS une arme d'origine : m\u00eame si le mod\u00e8le copi\u00e9 est de 1873, elle ne peut pas \u00eatre D e. Une r\u00e9plique \u00e0 <strong>poudre noire</strong> (tirant sans \u00e9tui m\u00e9tallique, hors version modernis\u00e9e) rel\u00e8ve de <strong>D f</strong> \u00ab reproductions \u00bb (case \u00ab r\u00e9plique \u00bb \u00e0 part) ; une r\u00e9plique tirant des cartouches m\u00e9talliques modernes, elle, suit le flux de classement normal (B / C). Et <strong>toutes les armes automatiques</strong> sont exclues du statut historique, quelle que soit l'anciennet\u00e9 du mod\u00e8le.</p>\n\n<p>Attention : une arme d'origine pr\u00e9-1900 perd le statut D e si elle a subi une <strong>\u00ab version modernis\u00e9e \u00bb</strong> (modification majeure au sens des lignes directrices SCAE de sept. 2023). <strong>Les seuils diff\u00e8rent selon le type d'arme.</strong></p>\n\n<h4>Pour une arme de poing</h4>\n<p>Le mod\u00e8le est ant\u00e9rieur \u00e0 1900 (dernier brevet / mise sur le march\u00e9 / adoption \u00e9tatique avant le 1er janvier 1900). Le statut D e est <strong>perdu</strong> en cas de modification majeure post\u00e9rieure au <strong>1er janvier 1914</strong> : rechambrage dans un calibre cr\u00e9\u00e9 apr\u00e8s 1914, changement d'un \u00e9l\u00e9ment essentiel post\u00e9rieur \u00e0 1914, reconditionnement avec des technologies post\u00e9rieures \u00e0 1914, ou pose d'un <strong>mod\u00e9rateur de son fixe</strong>. (Avant 1914, des retouches mineures \u2014 vis\u00e9e, longueur de canon, s\u00fbret\u00e9, appellation \u2014 ne d\u00e9classent pas.)</p>\n<p>Exemples d'armes de poing pr\u00e9-1900 qui <strong>restent class\u00e9es</strong> malgr\u00e9 tout (exclusions de dangerosit\u00e9 nomm\u00e9es, donc pas D e) : <strong>Mauser C96 / 1896</strong>, <strong>Colt New Service</strong>, <strong>Smith &amp; Wesson Hand Ejector 2e et 3e mod\u00e8le</strong>, un <strong>revolver MAS 1892 en 8 mm</strong> (hors version \u00ab \u00e0 pompe \u00bb), un <strong>Colt SAA 1873 de num\u00e9ro de s\u00e9rie sup\u00e9rieur \u00e0 192 000</strong> et un <strong>Nagant 1895 en 7,62 mm</strong>.</p>\n\n<h4>Pour une arme d'\u00e9paule</h4>\n<p>Pour une <strong>\u00e9paule \u00e0 canon ray\u00e9</strong>, le seuil de modernisation est bien plus ancien : le statut D e est <strong>perdu</strong> en cas de modification majeure post\u00e9rieure au <strong>1er janvier 1946</strong> \u2014 typiquement un <strong>rechambrage dans un calibre cr\u00e9\u00e9 apr\u00e8s le 1er janvier 1946</strong>, un canon raccourci \u00e0 \u2264 45 cm, une longueur totale ramen\u00e9e \u00e0 \u2264 80 cm, le passage de la r\u00e9p\u00e9tition manuelle au semi-automatique, ou un mod\u00e9rateur de son fixe. (Pour les \u00e9paules \u00e0 canon lisse et les armes mixtes \u00e0 un coup, c'est aussi le seuil de 1946 qui s'applique.)</p>\n<p>Exemples d'armes d'\u00e9paule pr\u00e9-1900 qui <strong>restent class\u00e9es</strong> malgr\u00e9 tout (exclusions nomm\u00e9es) : les syst\u00e8mes militaires <strong>Mauser 1898 / Gewehr 98</strong>, <strong>Mosin-Nagant 1891</strong> et <strong>Berthier</strong>, ainsi que les <strong>Winchester 1892, 1894 et 1897</strong>. (\u00c0 l'inverse, un fusil <strong>MAS 1892 \u00ab \u00e0 pompe \u00bb</strong> conserve, lui, le statut D e : c'est le revolver MAS 1892 8 mm qui figure parmi les exclusions de poing ci-dessus.)</p>\n\n<p style=\"color:#6b7280;font-size:0.9em\">Rep\u00e8re r\u00e9glementaire : mod\u00e8le con\u00e7u avant le 1er janvier 1900 \u2192 D e (cadre 4 \u00ab arme historique d'origine \u00bb, Libre), sauf r\u00e9plique moderne (poudre noire \u2192 D f, sinon flux normal B/C), arme automatique, version modernis\u00e9e (poing post-1914 / \u00e9paule post-1946) ou exclusion de dangerosit\u00e9 nomm\u00e9e (arr\u00eat\u00e9s du 7 sept. 1995 et du 24 ao\u00fbt 2018). C'est l'ann\u00e9e du mod\u00e8le, pas celle de fabrication, qui est d\u00e9terminante.</p>\n"
                            ),
                            "help" to "Cadre 4 fire si ann\u00e9e < 1900.",
                            "label" to "Ann\u00e9e du mod\u00e8le (si arme d'\u00e9poque)",
                            "feeds" to listOf("annee_modele", "anterieur_1900"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "number",
                                    "emits" to mapOf("criterion" to "annee_modele"),
                                    "min" to 1000,
                                    "max" to 2100,
                                    "placeholder" to "ex. 1850"
                                ),
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "anterieur_1900"),
                                    "label" to "Mod\u00e8le ant\u00e9rieur \u00e0 1900 (ann\u00e9e exacte inconnue)"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "categorie_arme_origine",
                        "visible_when" to mapOf("kind" to listOf("element_arme")),
                        "widget" to mapOf(
                            "kind" to "select",
                            "web_only" to true,
                            "help" to "Un \u00e9l\u00e9ment d'arme (R311-1 19\u00b0 : canon, culasse, carcasse, bo\u00eete de culasse, barillet, syst\u00e8me de fermeture, conversion) SUIT la cat\u00e9gorie de l'arme \u00e0 laquelle il est destin\u00e9 (R311-2). Un chargeur N'EST PAS un \u00e9l\u00e9ment (syst\u00e8me d'alimentation).",
                            "label" to "Cat\u00e9gorie de l'arme \u00e0 laquelle l'\u00e9l\u00e9ment est destin\u00e9",
                            "feeds" to listOf("categorie_arme_origine"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "categorie_arme_origine"),
                                    "options" to listOf(
                                        mapOf(
                                            "value" to "",
                                            "label" to "\u2014 choisir la cat\u00e9gorie de l'arme d'origine \u2014"
                                        ),
                                        mapOf("value" to "A1", "label" to "Arme interdite (A1)"),
                                        mapOf("value" to "A2", "label" to "Mat\u00e9riel de guerre (A2)"),
                                        mapOf("value" to "B", "label" to "Soumise \u00e0 autorisation (B)"),
                                        mapOf("value" to "C", "label" to "Soumise \u00e0 d\u00e9claration (C)")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "systeme_arme_neutralise",
                        "visible_when" to mapOf("kind" to listOf("vehicule_combat", "aeronef_militaire", "navire_guerre")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "web_only" to true,
                            "label" to "Syst\u00e8me d'arme neutralis\u00e9 (proc\u00e9d\u00e9 arr\u00eat\u00e9 d\u00e9fense)",
                            "help" to "Neutralisation attest\u00e9e (poin\u00e7on + certificat du Banc national d'\u00e9preuve de Saint-\u00c9tienne, arr\u00eat\u00e9 du 26/06/2024). Condition du d\u00e9classement collection D k/l.",
                            "feeds" to listOf("systeme_arme_neutralise"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "systeme_arme_neutralise")
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "modele_pre_1946",
                        "visible_when" to mapOf("kind" to listOf("vehicule_combat", "aeronef_militaire", "navire_guerre")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "web_only" to true,
                            "label" to "Mod\u00e8le ant\u00e9rieur au 1er janvier 1946",
                            "help" to "Si neutralis\u00e9 \u2192 D k (collection, libre). Date du MOD\u00c8LE, pas de l'exemplaire.",
                            "feeds" to listOf("modele_pre_1946"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "modele_pre_1946")
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "caisse_nue",
                        "visible_when" to mapOf("kind" to listOf("vehicule_combat")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "web_only" to true,
                            "label" to "Caisse / carcasse nue (sans tourelle ni armement)",
                            "help" to "Une caisse nue (m\u00eame blind\u00e9e) ou un composant isol\u00e9 n'est pas class\u00e9 A2 8\u00b0 (note DGA \u00a71.1-1.2).",
                            "feeds" to listOf("caisse_nue"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "caisse_nue")
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "materiel_ancien_collection",
                        "visible_when" to mapOf("kind" to listOf("vehicule_combat", "aeronef_militaire", "navire_guerre")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "web_only" to true,
                            "label" to "Mat\u00e9riel ancien (\u2265 30 ans en service, \u2265 20 ans fin de fabrication)",
                            "help" to "Condition d'anciennet\u00e9 R312-28. Si neutralis\u00e9 et NON d\u00e9class\u00e9 en D, ouvre la d\u00e9tention sous autorisation pr\u00e9fectorale (sinon A2 interdit).",
                            "feeds" to listOf("materiel_ancien_collection"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "materiel_ancien_collection")
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "modele_pre_1965",
                        "visible_when" to mapOf("kind" to listOf("materiel_transmission_mil", "materiel_nbc_mil")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "web_only" to true,
                            "label" to "Mod\u00e8le ant\u00e9rieur au 1er janvier 1965",
                            "help" to "Transmission (A2 12\u00b0) ou protection NBC/gaz (A2 17\u00b0) pr\u00e9-1965 \u2192 \u00e9ligible \u00e0 la collection (arr\u00eat\u00e9 27/10/2014, d\u00e9class\u00e9 en D).",
                            "feeds" to listOf("modele_pre_1965"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "modele_pre_1965")
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "optique_montee_sur_arme",
                        "visible_when" to mapOf("kind" to listOf("optique_militaire")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "web_only" to true,
                            "label" to "Optique mont\u00e9e sur l'arme (sinon plateforme)",
                            "help" to "Discriminant pr\u00e9-2013 uniquement : mont\u00e9e sur arme \u2192 1\u00e8re cat. 6\u00b0, plateforme \u2192 2\u00e8me cat. 4\u00b0. Sans effet sur le classement courant.",
                            "feeds" to listOf("optique_montee_sur_arme"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "optique_montee_sur_arme")
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "usage_specifique",
                        "visible_when" to mapOf("kind" to listOf("autre")),
                        "widget" to mapOf(
                            "kind" to "select",
                            "label" to "Usage sp\u00e9cifique",
                            "feeds" to listOf("usage_specifique"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "usage_specifique"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014 aucun \u2014"),
                                        mapOf("value" to "sauvetage", "label" to "Sauvetage"),
                                        mapOf(
                                            "value" to "signalisation",
                                            "label" to "Dispositif de signalisation / lance-fus\u00e9e"
                                        ),
                                        mapOf("value" to "abattage", "label" to "Abattage rituel ou industriel"),
                                        mapOf("value" to "peche_harpon", "label" to "P\u00eache au harpon"),
                                        mapOf("value" to "industriel_ou_technique", "label" to "Industriel / technique")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "nominative_options",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("kind" to listOf("poing", "epaule", "arme_blanche", "lanceur_pression")),
                                mapOf("usage_not_in" to "usage_non_arme")
                            )
                        ),
                        "widget" to mapOf("kind" to "dynamic")
                    ),
                    mapOf(
                        "id" to "arme_a_feu_de_poing",
                        "visible_when" to mapOf("kind" to listOf("lanceur_pression")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "help" to "Coche si format pistolet. Discriminant pour l'exception poing automatique \u00e0 gaz/air comprim\u00e9 > 4 J.",
                            "feeds" to listOf("arme_a_feu_de_poing"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "arme_a_feu_de_poing"),
                                    "label" to "Forme arme de poing (pistolet \u00e0 plombs, CO2, marker paintball pistolet)"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "apparence_arme_automatique",
                        "visible_when" to mapOf("kind" to listOf("epaule", "lanceur_pression")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "help" to "Cadre 13 \u2192 B 2\u00b0 e.",
                            "feeds" to listOf("apparence_arme_automatique"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "apparence_arme_automatique"),
                                    "label" to "Apparence d'une arme automatique (lookalike AK/AR-15/USM1\u2026)"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "transformable_outillage_courant",
                        "visible_when" to mapOf("kind" to listOf("epaule")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "help" to "4e cat. \u00a75 (r\u00e9gime pr\u00e9-2013) : une arme d'\u00e9paule semi-auto dont le magasin + la chambre tiennent \u2264 3 cartouches MAIS qui peut \u00eatre transform\u00e9e, par un outillage courant, en arme de plus de 3 cartouches (ou pour laquelle ce n'est pas garanti) \u2192 4e. \u00ab Transformable \u00bb porte sur la CAPACIT\u00c9 (le magasin/chambre), pas le calibre ni l'automatisme.",
                            "feeds" to listOf("transformable_outillage_courant"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "transformable_outillage_courant"),
                                    "label" to "Transformable par outillage courant pour d\u00e9passer 3 cartouches"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "serial_number",
                        "visible_when" to mapOf("kind" to listOf("poing", "epaule")),
                        "widget" to mapOf(
                            "kind" to "number",
                            "help" to "Utile pour Colt SAA 1873 (seuil 192 000), Savage 1899 (seuil 429 000) \u2014 exclusions historiques nominatives.",
                            "label" to "Num\u00e9ro de s\u00e9rie",
                            "feeds" to listOf("serial_number"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "number",
                                    "emits" to mapOf("criterion" to "serial_number"),
                                    "min" to 0,
                                    "placeholder" to "optionnel"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "replique_historique",
                        "visible_when" to mapOf("kind" to listOf("poing", "epaule")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "help" to "Une r\u00e9plique sort du flux D-e (ce n'est pas une arme d'origine).",
                            "feeds" to listOf("replique_historique"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "replique_historique"),
                                    "label" to "R\u00e9plique d'arme historique (Uberti, Pietta, Pedersoli\u2026)"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "poudre_noire",
                        "visible_when" to mapOf("kind" to listOf("poing", "epaule")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "feeds" to listOf("poudre_noire"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "poudre_noire"),
                                    "label" to "Tire \u00e0 poudre noire sans \u00e9tuis m\u00e9talliques"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "modifie_22",
                        "visible_when" to mapOf("kind" to listOf("poing")),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "feeds" to listOf("modifie_22"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "modifie_22"),
                                    "label" to "Revolver modifi\u00e9 pour le tir au calibre .22 annulaire"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "date_acquisition",
                        "visible_when" to mapOf("kind" to listOf("poing", "epaule")),
                        "widget" to mapOf(
                            "kind" to "date",
                            "label" to "Date d'acquisition",
                            "feeds" to listOf("date_acquisition"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "date",
                                    "emits" to mapOf("criterion" to "date_acquisition")
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "date_declaration",
                        "visible_when" to mapOf("kind" to listOf("poing", "epaule")),
                        "widget" to mapOf(
                            "kind" to "date",
                            "help" to "Laisser vide si jamais d\u00e9clar\u00e9e.",
                            "label" to "Date de d\u00e9claration (si d\u00e9clar\u00e9e)",
                            "feeds" to listOf("date_declaration"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "date",
                                    "emits" to mapOf("criterion" to "date_declaration")
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "date_fabrication_ou_import",
                        "visible_when" to mapOf("kind" to listOf("poing", "epaule")),
                        "widget" to mapOf(
                            "kind" to "date",
                            "label" to "Date de fabrication ou d'importation",
                            "feeds" to listOf("date_fabrication_ou_import"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "date",
                                    "emits" to mapOf("criterion" to "date_fabrication_ou_import")
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "manufacturer",
                        "widget" to mapOf(
                            "kind" to "text",
                            "label" to "Fabricant",
                            "feeds" to listOf("manufacturer"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "text",
                                    "emits" to mapOf("criterion" to "manufacturer"),
                                    "placeholder" to "ex. Heckler & Koch"
                                )
                            )
                        )
                    )
                )
            ),
            mapOf(
                "id" to "arme_blanche_detail",
                "title" to "Arme blanche / contondante",
                "visible_when" to mapOf(
                    "any" to listOf(
                        mapOf("kind" to listOf("arme_blanche")),
                        mapOf("field" to "coup_poing_americain_integre", "in" to listOf(true))
                    )
                ),
                "fields" to listOf(
                    mapOf(
                        "id" to "wizard_blanche_main",
                        "visible_when" to mapOf("kind" to listOf("arme_blanche")),
                        "widget" to mapOf(
                            "kind" to "select",
                            "label" to "Type principal",
                            "feeds" to listOf("type_arme_non_feu"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("axis" to "blanche_main"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014 choisir \u2014"),
                                        mapOf("value" to "couteau", "label" to "Couteau / Machete / Coutelas"),
                                        mapOf("value" to "baionnette", "label" to "Ba\u00efonnette"),
                                        mapOf("value" to "matraque", "label" to "Matraque"),
                                        mapOf("value" to "projecteur_hypodermique", "label" to "Projecteur hypodermique"),
                                        mapOf("value" to "etoile_jet", "label" to "\u00c9toile de jet"),
                                        mapOf("value" to "coup_poing_americain", "label" to "Coup-de-poing am\u00e9ricain")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "wizard_couteau_lame",
                        "visible_when" to mapOf("field" to "blanche_main", "in" to listOf("couteau")),
                        "widget" to mapOf(
                            "kind" to "select",
                            "label" to "Lame",
                            "feeds" to listOf("lame_solidaire_poignee"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("axis" to "couteau_lame"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014 choisir \u2014"),
                                        mapOf("value" to "fixe", "label" to "Fixe (solidaire du manche)"),
                                        mapOf("value" to "mobile", "label" to "Mobile (pliante, pivotante, \u00e0 cran)")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "wizard_tranchant",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("field" to "blanche_main", "in" to listOf("couteau")),
                                mapOf("field" to "couteau_lame", "in" to listOf("fixe"))
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "select",
                            "label" to "Tranchant",
                            "feeds" to listOf("cote_tranchant", "double_tranchant"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("axis" to "wizard_tranchant"),
                                    "options" to listOf(
                                        mapOf("value" to "aucun", "label" to "Aucun (lame purement structurelle)"),
                                        mapOf("value" to "simple", "label" to "Un c\u00f4t\u00e9 tranchant", "default" to true),
                                        mapOf("value" to "double_pointe", "label" to "Double tranchant \u00e0 la pointe"),
                                        mapOf("value" to "double_total", "label" to "Double tranchant total (sur toute la lame)")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "poignee_a_garde",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("field" to "blanche_main", "in" to listOf("couteau")),
                                mapOf("field" to "couteau_lame", "in" to listOf("fixe"))
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "feeds" to listOf("poignee_a_garde"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "poignee_a_garde"),
                                    "label" to "Poign\u00e9e \u00e0 garde"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "cote_dentele",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("field" to "blanche_main", "in" to listOf("couteau")),
                                mapOf("field" to "couteau_lame", "in" to listOf("fixe"))
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "feeds" to listOf("cote_dentele"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "cote_dentele"),
                                    "label" to "C\u00f4t\u00e9 dentel\u00e9 (serrations)"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "lame_longueur_mm",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("field" to "blanche_main", "in" to listOf("couteau")),
                                mapOf("field" to "couteau_lame", "in" to listOf("fixe")),
                                mapOf("flag" to "poignee_garde")
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "number",
                            "help" to "Poignard douanier (circulaire 26/06/2018) : lame solidaire + double tranchant + longueur > 150 mm + \u00e9paisseur \u2265 4 mm + poign\u00e9e \u00e0 garde.",
                            "feeds" to listOf("lame_longueur_mm"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "number",
                                    "emits" to mapOf("criterion" to "lame_longueur_mm"),
                                    "label" to "Longueur de la lame (mm)",
                                    "min" to 0,
                                    "placeholder" to "ex. 180"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "lame_epaisseur_mm",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("field" to "blanche_main", "in" to listOf("couteau")),
                                mapOf("field" to "couteau_lame", "in" to listOf("fixe")),
                                mapOf("flag" to "poignee_garde")
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "number",
                            "feeds" to listOf("lame_epaisseur_mm"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "number",
                                    "emits" to mapOf("criterion" to "lame_epaisseur_mm"),
                                    "label" to "\u00c9paisseur de la lame (mm)",
                                    "min" to 0,
                                    "step" to 0.1,
                                    "placeholder" to "ex. 5"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "wizard_pointes",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("field" to "blanche_main", "in" to listOf("couteau")),
                                mapOf("field" to "couteau_lame", "in" to listOf("fixe")),
                                mapOf("flag" to "cote_dentele")
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "select",
                            "help" to "Couteau \u00ab zombie \u00bb (CSI R.311-2 A 1\u00b0 13\u00b0) : tranchant + extr\u00e9mit\u00e9 pointue + dentel\u00e9 + (trous > 1 OU pointes \u2265 2).",
                            "label" to "Pointes ac\u00e9r\u00e9es",
                            "feeds" to listOf("extremite_pointue", "pointes_acerees"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("axis" to "wizard_pointes"),
                                    "options" to listOf(
                                        mapOf("value" to "0", "label" to "Aucune"),
                                        mapOf(
                                            "value" to "1",
                                            "label" to "Une (extr\u00e9mit\u00e9 pointue uniquement)",
                                            "default" to true
                                        ),
                                        mapOf("value" to "2", "label" to "Deux ou plus")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "trous_dans_lame",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("field" to "blanche_main", "in" to listOf("couteau")),
                                mapOf("field" to "couteau_lame", "in" to listOf("fixe")),
                                mapOf("flag" to "cote_dentele")
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "select",
                            "label" to "Trous dans la lame",
                            "feeds" to listOf("trous_dans_lame"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "trous_dans_lame"),
                                    "options" to listOf(
                                        mapOf("value" to "0", "label" to "Aucun"),
                                        mapOf("value" to "1", "label" to "Un"),
                                        mapOf("value" to "2", "label" to "Deux ou plus")
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "type_ouverture",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("field" to "blanche_main", "in" to listOf("couteau")),
                                mapOf("field" to "couteau_lame", "in" to listOf("mobile"))
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "select",
                            "label" to "Type d'ouverture",
                            "feeds" to listOf("type_arme_non_feu"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "select",
                                    "emits" to mapOf("criterion" to "type_arme_non_feu"),
                                    "options" to listOf(
                                        mapOf("value" to "", "label" to "\u2014 couteau pliant standard \u2014"),
                                        mapOf("value" to "couteau_papillon", "label" to "Papillon (manche pivotant)"),
                                        mapOf(
                                            "value" to "couteau_cran_arret_auto",
                                            "label" to "Cran d'arr\u00eat \u00e0 ouverture automatique"
                                        )
                                    )
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "cdp_doigts_proteges",
                        "visible_when" to mapOf(
                            "any" to listOf(
                                mapOf("field" to "blanche_main", "in" to listOf("coup_poing_americain")),
                                mapOf("field" to "coup_poing_americain_integre", "in" to listOf(true))
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "number",
                            "help" to "CSI R.311-2 A 1\u00b0 14\u00b0 : \u00ab maintien de l'arme par la main, y compris quand celle-ci est ouverte \u00bb. Les seuils (1900, 4 doigts, mixit\u00e9) sont \u00e9valu\u00e9s par le moteur.",
                            "feeds" to listOf("doigts_proteges"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "number",
                                    "emits" to mapOf("criterion" to "doigts_proteges"),
                                    "label" to "Nombre de doigts prot\u00e9g\u00e9s",
                                    "min" to 0,
                                    "max" to 5,
                                    "placeholder" to "0"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "cdp_maintien_arme_manche",
                        "visible_when" to mapOf(
                            "any" to listOf(
                                mapOf("field" to "blanche_main", "in" to listOf("coup_poing_americain")),
                                mapOf("field" to "coup_poing_americain_integre", "in" to listOf(true))
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "feeds" to listOf("maintien_arme_manche"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "maintien_arme_manche"),
                                    "label" to "L'arme reste accroch\u00e9e \u00e0 la main ouverte (maintien via les protections des doigts)"
                                )
                            )
                        )
                    ),
                    mapOf(
                        "id" to "cdp_anterieur_1946",
                        "visible_when" to mapOf(
                            "all" to listOf(
                                mapOf("field" to "blanche_main", "in" to listOf("couteau")),
                                mapOf("field" to "coup_poing_americain_integre", "in" to listOf(true)),
                                mapOf("flag_not" to "anterieur_1900"),
                                mapOf("field" to "annee_modele", "in" to listOf(""))
                            )
                        ),
                        "widget" to mapOf(
                            "kind" to "checkbox",
                            "help" to "\u00c0 cocher si le couteau est d'un mod\u00e8le ANT\u00c9RIEUR \u00e0 1946 mais POST\u00c9RIEUR \u00e0 1900 (ann\u00e9e exacte inconnue) \u2192 cat\u00e9gorie D a (arr\u00eat\u00e9 du 4 juillet 2025). Pour un mod\u00e8le ant\u00e9rieur \u00e0 1900, utilise plut\u00f4t \u00ab ant\u00e9rieur \u00e0 1900 \u00bb (\u2192 D e arme historique). Si tu ignores la p\u00e9riode, ne coche rien : l'outil pr\u00e9sentera les deux classements possibles (D a et A 1\u00b0 14\u00b0).",
                            "feeds" to listOf("anterieur_1946"),
                            "controls" to listOf(
                                mapOf(
                                    "kind" to "checkbox",
                                    "emits" to mapOf("criterion" to "anterieur_1946"),
                                    "label" to "Mod\u00e8le de 1900 \u00e0 1945 (ann\u00e9e exacte inconnue)"
                                )
                            )
                        )
                    )
                )
            )
        ),
        "gates" to listOf(
            mapOf(
                "id" to "defense_epaule_sans_mode",
                "blocks_submit" to true,
                "when" to mapOf(
                    "all" to listOf(
                        mapOf("kind" to listOf("epaule")),
                        mapOf("usage" to listOf("lanceur_balles_caoutchouc")),
                        mapOf("mode" to listOf(""))
                    )
                )
            ),
            mapOf(
                "id" to "poing_forme_requise",
                "blocks_submit" to true,
                "when" to mapOf(
                    "all" to listOf(
                        mapOf("kind" to listOf("poing")),
                        mapOf("usage_not_in" to "usage_alarme"),
                        mapOf("usage_not_in" to "usage_non_arme"),
                        mapOf(
                            "not" to mapOf("field" to "arm_type", "in" to listOf("pistolet", "revolver"))
                        )
                    )
                )
            )
        )
    )
}
