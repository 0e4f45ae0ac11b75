#version 150

#moj_import <fog.glsl>

uniform sampler2D Sampler0;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
uniform float GameTime;

in float vertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;
flat in int rtxId;
in vec3 rtxTopLeft;
in vec3 rtxBottomRight;
in vec2 rtxPos;

out vec4 fragColor;

// What an effect is told about the fragment it draws.
struct rtx_Fx {
    vec2 p;     // texels from the glyph's top-left corner, negative in the left and top pad
    vec2 size;  // the glyph in texels
    vec2 pos;   // the fragment on screen, in GUI units
    float t;    // seconds of game time, starting over each 20-minute day
};

vec2 rtx_lo;
vec2 rtx_hi;
vec2 rtx_texel;

// The glyph's texel at p; transparent outside the glyph, so the pad never shows its neighbours.
vec4 rtx_G(vec2 p) {
    vec2 uv = rtx_lo + p * rtx_texel;
    if (any(lessThan(uv, rtx_lo)) || any(greaterThanEqual(uv, rtx_hi))) return vec4(0.0);
    return texture(Sampler0, uv);
}

// The full colour at hue h, in turns: 0 red, 1/3 green, 2/3 blue.
vec3 rtx_hue(float h) {
    return clamp(abs(fract(h + vec3(0.0, 2.0, 1.0) / 3.0) * 6.0 - 3.0) - 1.0, 0.0, 1.0);
}

//RTX:EFFECTS

void main() {
    vec4 color;
    if (rtxId == 0) {
        color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    } else {
        rtx_lo = rtxTopLeft.xy / rtxTopLeft.z;
        rtx_hi = rtxBottomRight.xy / rtxBottomRight.z;
        rtx_texel = 1.0 / vec2(textureSize(Sampler0, 0));
        rtx_Fx f;
        f.p = (texCoord0 - rtx_lo) / rtx_texel;
        f.size = (rtx_hi - rtx_lo) / rtx_texel;
        f.pos = rtxPos;
        f.t = GameTime * 1200.0;
        color = rtx_dispatch(rtxId, f) * vertexColor * ColorModulator;
    }
    if (color.a < 0.1) {
        discard;
    }
    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
}
