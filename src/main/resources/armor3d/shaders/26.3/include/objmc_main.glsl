// 3D armour. A set's armour texture starts with the marker texel and holds the set's own faces
// (positions about each bone's pivot, UVs and its picture, as Armor3dShaderEncoder lays them out).
// Each side face of the game's armour boxes is moved onto one of those faces, and the rest of the
// box's faces are left out. The armour's undyed colour is the 1-based header row that says which
// of the set's faces each box carries this layer.

// Corners of the four side faces (west, north, east, south), as the game lists them, in units of a
// box's half size about its centre; y points down, as in the game's model space.
const vec3 A3D_CORNERS[16] = vec3[16](
    vec3(-1, -1, -1), vec3(-1, -1, 1), vec3(-1, 1, 1), vec3(-1, 1, -1),
    vec3(1, -1, -1), vec3(-1, -1, -1), vec3(-1, 1, -1), vec3(1, 1, -1),
    vec3(1, -1, 1), vec3(1, -1, -1), vec3(1, 1, -1), vec3(1, 1, 1),
    vec3(-1, -1, 1), vec3(1, -1, 1), vec3(1, 1, 1), vec3(-1, 1, 1));
const vec3 A3D_FACING[4] = vec3[4](vec3(-1, 0, 0), vec3(0, 0, -1), vec3(1, 0, 0), vec3(0, 0, 1));
// A model pixel in blocks on a player, who is drawn at 15/16.
const float A3D_PIXEL = 0.9375 / 16.0;

// Moves this vertex onto the set's face; gives 0 when the texture is no 3D armour, 1 when the
// vertex was moved (pos and uv set), 2 when its face is left out.
int a3d_place(inout vec3 pos, inout vec2 uv) {
    if (a3d_texel(0, 0) != ivec4(12, 34, 56, 252)) return 0;
    int corner = gl_VertexID % 4;
    // A box is six faces of four corners: bottom, top, then the four sides, which carry faces.
    int side = (gl_VertexID / 4) % 6 - 2;
    if (side < 0) return 2;

    // The box is told by where its corner sits on the game's 64x32 armour texture: the head
    // row, or the body row with the legs, the body and the arms side by side.
    vec2 px = UV0 * vec2(64.0, 32.0);
    bool headRow = px.y < 18.0;
    bool top = px.y < (headRow ? 12.0 : 26.0);
    // A mirrored box (the left arm and leg) lists its corners the other way round.
    bool mirrored = (corner < 2) != top;
    float u = px.x + (corner == 0 || corner == 3 ? -0.5 : 0.5);
    vec3 centre;
    vec3 extent;
    int bone;
    int alsoBone;
    if (headRow) {
        // The hat box carries nothing.
        if (u > 32.0) return 2;
        centre = vec3(0, -4, 0); extent = vec3(4); bone = 1; alsoBone = 1;
    } else if (u < 16.0) {
        centre = vec3(0, 6, 0); extent = vec3(2, 6, 2);
        bone = mirrored ? 5 : 4; alsoBone = mirrored ? 7 : 6;
    } else if (u < 40.0) {
        centre = vec3(0, 6, 0); extent = vec3(4, 6, 2); bone = 0; alsoBone = 0;
    } else {
        centre = vec3(mirrored ? 1 : -1, 4, 0); extent = vec3(2, 6, 2);
        bone = mirrored ? 3 : 2; alsoBone = bone;
    }

    ivec4 size = a3d_texel(1, 0);
    ivec4 low = a3d_texel(7, 0);
    ivec4 heights = a3d_texel(5, 0);
    int width = size.r * 256 + size.g;
    int atlas = size.b * 256 + low.r;
    int faces = (a3d_u24(a3d_texel(2, 0)) * 256 + low.g) / 4;
    int positionRows = heights.r * 256 + heights.g;
    int uvRows = heights.b * 256 + low.b;
    int faceRows = (faces + width - 1) / width;
    ivec4 colour = ivec4(round(Color * 255.0));
    int row = a3d_u16(a3d_texel(23, 0)) + colour.r * 65536 + colour.g * 256 + colour.b - 1;
    ivec2 textureSize0 = textureSize(Sampler0, 0);
    if (row >= textureSize0.y) return 2;

    // The header row: box b's bone in the blue of texel 8 + b (the box count in texel 8's alpha),
    // and its face for each side in texel 8 + 3 * side + b.
    int box = -1;
    int boxes = min(a3d_texel(8, row).a, 3);
    for (int b = 0; b < boxes; b++) {
        int carried = a3d_texel(8 + b, row).b;
        if (carried == bone || carried == alsoBone) box = b;
    }
    if (box < 0) return 2;
    int face = a3d_u16(a3d_texel(8 + 3 * side + box, row));
    if (face == 65535) return 2;

    int positionBase = 2 + faceRows + atlas;
    int vertex = face * 4 + corner;
    int vertexBase = positionBase + positionRows + uvRows;
    int positionIndex = a3d_u24(a3d_at(vertex * 2, vertexBase, width));
    int uvIndex = a3d_u24(a3d_at(vertex * 2 + 1, vertexBase, width));
    vec3 stored;
    for (int j = 0; j < 3; j++) {
        stored[j] = (float(a3d_u24(a3d_at(positionIndex * 3 + j, positionBase, width))) - 8388608.0) / 65536.0;
    }
    // Stored half a block low, x and z turned round, in blocks about the bone's pivot: back to
    // model pixels with y down, as the game's box corners are.
    stored.y += 0.5;
    vec3 wanted = -16.0 * stored;
    vec2 at = vec2(float(a3d_u24(a3d_at(uvIndex * 2, positionBase + positionRows, width))),
            float(a3d_u24(a3d_at(uvIndex * 2 + 1, positionBase + positionRows, width)))) / 65535.0;
    uv = vec2(at.x * float(width), float(2 + faceRows) + at.y * float(atlas)) / vec2(textureSize0);

    // Where this corner of the game's box is, about the limb's pivot. Leggings are drawn on the
    // inner layer, half a pixel out; everything else a pixel out.
    float grow = a3d_texel(8, row).b == 5 ? 0.5 : 1.0;
    vec3 toward = A3D_CORNERS[side * 4 + (mirrored ? 3 - corner : corner)];
    if (mirrored) toward.x = -toward.x;
    vec3 given = centre + toward * (extent + grow);

    // The limb's turn, from the direction its face points: a yaw and a pitch, after the game's
    // half turn of the model about z. A limb's roll is not told apart; the game's limbs barely roll.
    vec3 facing = A3D_FACING[side];
    if (mirrored) facing.x = -facing.x;
    vec3 model = vec3(-facing.x, -facing.y, facing.z);
    float yaw;
    float pitch = 0.0;
    if (abs(model.z) > 0.5) {
        vec3 d = Normal * model.z;
        pitch = asin(clamp(-d.y, -1.0, 1.0));
        yaw = atan(d.x, d.z);
    } else {
        vec3 d = Normal * model.x;
        yaw = atan(-d.z, d.x);
    }
    mat3 turn = a3d_turn_y(yaw) * a3d_turn_x(pitch) * mat3(-1, 0, 0, 0, -1, 0, 0, 0, 1);
    pos = Position + turn * ((wanted - given) * A3D_PIXEL);
    return 1;
}
