/*
 * Builds M3G Appearance wrappers from a sprite's texture and one of six compositing presets chosen
 * by index. The presets are built once in the static initializer, and every created appearance
 * points at the same CompositingMode objects, so changing a preset after startup changes every
 * appearance that uses it. Solid, decal and the two alpha modes test and write depth, while the
 * overlay and no-depth modes skip the depth buffer and draw over whatever is already rendered.
 */
package app.crossword;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Texture2D;

public final class AppearanceModes
{
    /**
     * Each preset is created once and shared by reference, and createAppearance never copies it.
     */
    private static CompositingMode solidMode = null;
    private static CompositingMode overlayMode = null;
    private static CompositingMode decalMode = null;
    private static CompositingMode noDepthMode = null;
    private static CompositingMode alphaBlendMode = null;
    private static CompositingMode alphaTestMode = null;

    // Initialize all compositing modes
    static
    {
        // Solid
        solidMode = new CompositingMode();
        // REPLACE writes the source color as it is, so texture transparency does not blend on
        // solid geometry.
        solidMode.setBlending(CompositingMode.REPLACE);
        solidMode.setColorWriteEnable(true);
        solidMode.setAlphaWriteEnable(true);
        solidMode.setDepthTestEnable(true);
        solidMode.setDepthWriteEnable(true);

        // Overlays
        overlayMode = new CompositingMode();
        overlayMode.setBlending(CompositingMode.ALPHA);
        overlayMode.setColorWriteEnable(true);
        overlayMode.setAlphaWriteEnable(true);
        // With depth test and write both off, overlays draw whatever the scene depth and leave the
        // depth buffer untouched.
        overlayMode.setDepthTestEnable(false);
        overlayMode.setDepthWriteEnable(false);

        // Alpha test
        alphaTestMode = new CompositingMode();
        alphaTestMode.setBlending(CompositingMode.ALPHA_ADD);
        // The alpha test discards fragments whose alpha is below 0.5 before blending.
        alphaTestMode.setAlphaThreshold(0.5f);
        alphaTestMode.setColorWriteEnable(true);
        alphaTestMode.setAlphaWriteEnable(true);
        alphaTestMode.setDepthTestEnable(true);
        alphaTestMode.setDepthWriteEnable(true);

        // Alpha blend
        alphaBlendMode = new CompositingMode();
        alphaBlendMode.setBlending(CompositingMode.ALPHA);
        alphaBlendMode.setColorWriteEnable(true);
        alphaBlendMode.setAlphaWriteEnable(true);
        alphaBlendMode.setDepthTestEnable(true);
        alphaBlendMode.setDepthWriteEnable(true);

        // Decals
        decalMode = new CompositingMode();
        decalMode.setBlending(CompositingMode.ALPHA);
        // A threshold of 1.0 lets only fully opaque fragments through.
        decalMode.setAlphaThreshold(1.0f);
        decalMode.setColorWriteEnable(true);
        decalMode.setAlphaWriteEnable(true);
        decalMode.setDepthTestEnable(true);
        decalMode.setDepthWriteEnable(true);
        // A depth offset with factor 1 and 5 units shifts the decal's depth, so it compares apart
        // from the coplanar surface it lies on.
        decalMode.setDepthOffset(1.0f, 5.0f);

        // No depth
        noDepthMode = new CompositingMode();
        // Blending is left at the CompositingMode default, and only depth testing and writing are
        // turned off.
        noDepthMode.setDepthTestEnable(false);
        noDepthMode.setDepthWriteEnable(false);

        new CompositingMode();
    }

    /**
     * Each instance owns its own Appearance, and only the compositing mode inside it is shared.
     */
    public Appearance appearance = new Appearance();

    /**
     * Creates an appearance that uses the sprite's first texture (if it has one)
     * and the compositing mode selected by the mode index (0 to 5).
     *
     * @param sprite The sprite for which to create an Appearance.
     * @param mode The compositing mode index.
     */
    public static AppearanceModes createAppearance(Sprite sprite, int mode)
    {
        AppearanceModes created = new AppearanceModes();

        // Setup the texture
        Texture2D texture = sprite.isTexture() ? (Texture2D)sprite.nodes[0] : null;
        // A null texture clears unit 0, so sprites that are not textures render untextured.
        created.appearance.setTexture(0, texture);

        switch(mode)
        {
            case 0 :
                // Solid (everything else covered)
                created.appearance.setCompositingMode(solidMode);
                break;
            // Visible over solid objects
            case 1 :
                created.appearance.setCompositingMode(overlayMode);
                break;
            case 2 :
                created.appearance.setCompositingMode(decalMode);
                break;
            case 3 :
                created.appearance.setCompositingMode(noDepthMode);
                break;
            case 4 :
                created.appearance.setCompositingMode(alphaBlendMode);
                break;
            case 5 :
                created.appearance.setCompositingMode(alphaTestMode);
                break;
            default:
                // An unknown index only logs, and the appearance is still returned with no
                // compositing mode assigned.
                System.err.println("S3dAppearance.setMode has unknown mode '" + mode + "'");
                break;
        }

        return created;
    }
}
