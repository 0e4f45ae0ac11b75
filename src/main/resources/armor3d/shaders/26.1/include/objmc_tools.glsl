// Reading the 3D armour texture (written by Armor3dShaderEncoder): every value is stored in the
// colour bytes of a texel.

// A texel's four bytes.
ivec4 a3d_texel(int x, int y) {
    return ivec4(round(texelFetch(Sampler0, ivec2(x, y), 0) * 255.0));
}

// The texel at a place in a table that starts at row base and runs row by row, width texels a row.
ivec4 a3d_at(int index, int base, int width) {
    return a3d_texel(index % width, base + index / width);
}

// The 24-bit number in a texel's red, green and blue.
int a3d_u24(ivec4 t) {
    return t.r * 65536 + t.g * 256 + t.b;
}

// The 16-bit number in a texel's red and green.
int a3d_u16(ivec4 t) {
    return t.r * 256 + t.g;
}

mat3 a3d_turn_x(float a) {
    return mat3(1.0, 0.0, 0.0, 0.0, cos(a), sin(a), 0.0, -sin(a), cos(a));
}

mat3 a3d_turn_y(float a) {
    return mat3(cos(a), 0.0, -sin(a), 0.0, 1.0, 0.0, sin(a), 0.0, cos(a));
}
