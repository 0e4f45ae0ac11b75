#version 150

#moj_import <fog.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;

uniform sampler2D Sampler0;
uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int FogShape;

out float vertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;
flat out int rtxId;
out vec3 rtxTopLeft;
out vec3 rtxBottomRight;
out vec2 rtxPos;

//RTX:PADS

// The Text Effect a text colour stands for, or 0. A palette colour has 0xE in the low four bits
// of red and green and the effect id in the low four bits of blue.
int rtx_id(vec4 color) {
    ivec3 c = ivec3(round(color.rgb * 255.0));
    if ((c.r & 15) != 14 || (c.g & 15) != 14) return 0;
    int id = c.b & 15;
    return rtx_known(id) ? id : 0;
}

void main() {
    vec3 pos = Position;
    vec2 uv = UV0;
    vec4 light = texelFetch(Sampler2, UV2 / 16, 0);
    vertexColor = Color * light;
    rtxId = rtx_id(Color);

    // Glyph quads run top-left, bottom-left, bottom-right, top-right. Two opposite corners pass
    // their UV weighted by 1 there and 0 elsewhere, so the fragment divides the glyph's box back out.
    int corner = gl_VertexID % 4;
    rtxTopLeft = corner == 0 ? vec3(UV0, 1.0) : vec3(0.0);
    rtxBottomRight = corner == 2 ? vec3(UV0, 1.0) : vec3(0.0);

    if (rtxId != 0) {
        // The effect draws its own colour: only the light and the chat fade are kept.
        vertexColor = vec4(light.rgb, Color.a * light.a);
        // Flat (GUI) text grows by the effect's pad [left, top, right, bottom], one unit a texel.
        if (ProjMat[3][3] != 0.0) {
            vec4 pad = rtx_pad(rtxId);
            vec2 grow = vec2(corner < 2 ? -pad.x : pad.z, corner == 0 || corner == 3 ? -pad.y : pad.w);
            pos.xy += grow;
            uv += grow / vec2(textureSize(Sampler0, 0));
        }
    }

    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    vertexDistance = fog_distance(pos, FogShape);
    texCoord0 = uv;
    rtxPos = pos.xy;
}
