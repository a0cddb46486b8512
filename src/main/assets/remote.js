// The web remote: each control sends the PUT request that StreamServer handles.
function put(path) { return fetch(path, { method: 'PUT' }); }
function text(path) { return fetch(path).then(function (r) { return r.text(); }); }

function options(select, names) {
  names.forEach(function (n, i) {
    var o = document.createElement('option');
    o.value = i; o.textContent = n;
    select.appendChild(o);
  });
}

window.onload = function () {
  var S = window.STRINGS || {};
  document.querySelectorAll('[data-s]').forEach(function (e) {
    e.textContent = S[e.getAttribute('data-s')] || e.getAttribute('data-s');
  });
  text('/v1/phone/name').then(function (t) { document.getElementById('name').textContent = t; });
  text('/v1/phone/battery_level').then(function (t) { document.getElementById('battery').textContent = t + '%'; });
  text('/v1/camera/camera_list').then(function (t) {
    options(document.getElementById('camera'), t.split('\n').filter(function (l) { return l; }));
  });
  options(document.getElementById('wb_mode'), ['Auto', 'Incandescent', 'Warm fluorescent', 'Twilight',
    'Fluorescent', 'Daylight', 'Cloudy', 'Shade', 'Manual']);
  options(document.getElementById('autofocus_mode'), ['Normal', 'Macro', 'Continuous', 'Infinity', 'Manual']);

  document.getElementById('camera').onchange = function () { put('/v1/camera/active/' + this.value); };
  document.getElementById('wb_mode').onchange = function () { put('/v1/camera/wb_mode/' + this.value); };
  document.getElementById('autofocus_mode').onchange = function () { put('/v1/camera/autofocus_mode/' + this.value); };
  ['zoom_level', 'ev_level', 'wb_level', 'mf_level'].forEach(function (id) {
    document.getElementById(id).onchange = function () { put('/v2/camera/' + id + '/' + this.value); };
  });
  ['torch_toggle', 'mic_toggle', 'el_toggle', 'wbl_toggle', 'autofocus'].forEach(function (id) {
    document.getElementById(id).onclick = function () { put('/v1/camera/' + id); };
  });
  document.getElementById('restart').onclick = function () { put('/v1/restart'); };
  document.getElementById('stop').onclick = function () { put('/v1/stop'); };

  fetch('/v1/camera/info').then(function (r) { return r.ok ? r.json() : null; }).then(function (c) {
    if (!c || c.camera === undefined) return;
    document.getElementById('camera').value = c.camera;
    document.getElementById('wb_mode').value = c.wb_mode;
    document.getElementById('autofocus_mode').value = c.af_mode;
  });
};
