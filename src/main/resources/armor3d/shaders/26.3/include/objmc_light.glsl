// Lights a 3D armour face by its own direction, which the vertex shader cannot know: the change of
// its position across the screen gives it, turned to face the camera.
vec4 a3d_light(vec4 color, vec3 pos) {
    vec3 normal = normalize(cross(dFdx(pos), dFdy(pos)));
    if (dot(normal, pos) > 0.0) normal = -normal;
    return minecraft_mix_light(Light0_Direction, Light1_Direction, normal, color);
}
