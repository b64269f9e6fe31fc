/*
 * Keeps an M3G camera that looks from a position toward a target point, the position held in the
 * translation entries 3, 7 and 11 of a row-major matrix. setPosition and setTarget only mark the
 * view dirty; update rebuilds the rotation from the target direction, and render hands the matrix
 * to Graphics3D only when something changed. project reuses the same matrices to turn 3D points
 * into screen pixels in place.
 */
package app.crossword;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class OrbitView {

    private final float[] target = new float[3];
    private final float[] up = new float[3];
    private final float[] viewMatrix = new float[16];
    private final float[] offset = new float[3];
    /**
     * Static scratch state is shared by every instance, and each constructor replaces projection
     * with its own camera's projection.
     */
    private static final float[] tmpMatrix = new float[16];
    static private float[] frustum = new float[24];
    static private Transform projection, tmpTransform;

    private final static float[] side = new float[3];
    private final static float[] cameraUp = new float[3];
    private final static float[] point = new float[4];

    private Camera camera = new Camera();
    private Transform viewTransform;
    private boolean dirty;
    private float fov, nearPlane, farPlane;

    public OrbitView() {
        viewTransform = new Transform();
        projection = new Transform();
        tmpTransform = new Transform();
        target[0] = 0;
        target[1] = 0;
        target[2] = -1;
        up[0] = 0;
        up[1] = 1;
        up[2] = 0;
        // A new Transform is the identity, so the view starts at the origin with the default
        // target straight along -Z.
        viewTransform.get(viewMatrix);
        dirty = true;

        float aspectRatio = 1f * GameScreen.screenWidth / GameScreen.screenHeight;

        // Vertical field of view 40 degrees, near and far planes at 48 and 330 units.
        camera.setPerspective(fov = 40, aspectRatio, nearPlane = 48, farPlane = 330);
        camera.getProjection(projection);
    }

    public final void render(Graphics3D g3d) {
        if (dirty) {
            update();
            viewTransform.set(viewMatrix);
            g3d.setCamera(camera, viewTransform);
            dirty = false;
        }
    }

    /**
     * Points come as x,y,z triples; each is moved relative to the camera, run through the
     * transposed view matrix and the projection, divided by w and mapped from -1..1 to pixels with
     * y flipped, and only x and y are written back. On a 240-pixel-wide screen, x = 0.5 lands at
     * 1.5*240/2 = 180.
     */
    public final void project(short[] points) {
        if (dirty)
            update();
        int len = points.length;
        viewTransform.set(viewMatrix);
        viewTransform.transpose(); // transpose the view matrix

        for (int i = 0; i < len; i += 3) {
            point[0] = points[i] - viewMatrix[3];
            point[1] = points[i + 1] - viewMatrix[7];
            point[2] = points[i + 2] - viewMatrix[11];
            point[3] = 1;
            viewTransform.transform(point);
            projection.transform(point);
            point[0] /= point[3];
            point[1] /= point[3];
            points[i] = (short) ((1 + point[0]) * GameScreen.screenWidth / 2);
            points[i + 1] = (short) ((1 -point[1]) * GameScreen.screenHeight / 2);
        }
    }

    public final void setPosition(float nx, float ny, float nz, int transition) {
        viewMatrix[3] = viewMatrix[3] * 0 + nx;
        viewMatrix[7] = viewMatrix[7] * 0 + ny;
        viewMatrix[11] = viewMatrix[11] * 0 + nz;
        dirty = true;
    }

    public final void setTarget(float nx, float ny, float nz) {
        target[0] = nx;
        target[1] = ny;
        target[2] = nz;
        dirty = true;
    }

    /**
     * Forward is the normalized target minus position, side is forward × up and cameraUp is side ×
     * forward; they fill columns 0, 1 and 2, the third negated so the camera looks down its own
     * -Z.
     */
    private void update() {
        offset[0] = target[0] - viewMatrix[3];
        offset[1] = target[1] - viewMatrix[7];
        offset[2] = target[2] - viewMatrix[11];

        Assets.normalize(offset);
        Assets.cross(offset, up, side);
        Assets.normalize(side);
        Assets.cross(side, offset, cameraUp);

        viewMatrix[0] = side[0];
        viewMatrix[4] = side[1];
        viewMatrix[8] = side[2];
        viewMatrix[1] = cameraUp[0];
        viewMatrix[5] = cameraUp[1];
        viewMatrix[9] = cameraUp[2];
        viewMatrix[2] = -offset[0];
        viewMatrix[6] = -offset[1];
        viewMatrix[10] = -offset[2];

        // The inverted copy is only combined with the projection here; render and project reload
        // viewTransform from viewMatrix before using it.
        viewTransform.set(viewMatrix);
        viewTransform.invert();
        tmpTransform.set(projection);
        tmpTransform.postMultiply(viewTransform);
        tmpTransform.get(tmpMatrix);
        frustum[0] = tmpMatrix[12] + tmpMatrix[0];
        frustum[2] = tmpMatrix[14] + tmpMatrix[2];
        frustum[3] = tmpMatrix[15] + tmpMatrix[3];
        frustum[4] = tmpMatrix[12] - tmpMatrix[0];
        frustum[6] = tmpMatrix[14] - tmpMatrix[2];
        frustum[7] = tmpMatrix[15] - tmpMatrix[3];
        frustum[8] = tmpMatrix[12] + tmpMatrix[8];
        frustum[10] = tmpMatrix[14] + tmpMatrix[10];
        frustum[11] = tmpMatrix[15] + tmpMatrix[11];
    }

    public final float getElevation() {
        float dx = (viewMatrix[3] - target[0]);
        float dy = (viewMatrix[7] - target[1]);
        float dz = (viewMatrix[11] - target[2]);
        // Angle of the camera above the target's horizontal plane, turned from radians to degrees
        // by 180/π; a rise of 1 over a horizontal distance of 1 gives 45.
        return Assets.atan2(dy, Assets.sqrt(dx * dx + dz * dz)) * 57.29578f;
    }
}
