package site.selvono.voice.ui

import androidx.compose.ui.graphics.Color

/**
 * Paleta Minecraft.
 *
 *  - Tons terrosos/quentes (terra, ouro fosco) para as superfícies.
 *  - Verdes (esmeralda/grama) e vermelho redstone para acento.
 *  - Pedra escura para o fundo.
 */
object BlockColors {
    // Fundo
    val Night = Color(0xFF060A08)
    /**
     * Each value is 0xAARRGGBB, and the leading FF keeps every colour fully opaque. DeepStone
     * backs the theme surface, while Stone and StoneLight back its outlines.
     */
    val DeepStone = Color(0xFF101713)
    val Stone = Color(0xFF34483D)
    val StoneLight = Color(0xFF9EAEA4)

    // Acentos do bloco
    val Grass = Color(0xFF2ED66F)        // verde grama
    val GrassDark = Color(0xFF145B35)
    val Dirt = Color(0xFF8A642D)         // marrom terra
    val DirtDark = Color(0xFF2A1D11)
    val Emerald = Color(0xFF39FF88)      // esmeralda
    val Redstone = Color(0xFFE04B45)     // vermelho redstone
    val Gold = Color(0xFFD6A23D)         // ouro
    val Water = Color(0xFF56C7FF)

    // Texto
    val Text = Color(0xFFF5F7F2)
    val TextMuted = Color(0xFFB9C7BE)

    // Obsidiana
    val Obsidian = Color(0xFF050806)
    /**
     * Feeds surfaceVariant, so it sits one step lighter than Obsidian and Night.
     */
    val ObsidianRaised = Color(0xFF0B120E)
    val PortalGlow = Color(0xFF20F078) // brilho do portal
    val Amethyst = Color(0xFF8E63FF)   // ametista
    val GoldDark = Color(0xFF6F4C17)   // ouro fosco
}
