// Equalisation: the player's volume for the playing video from YouTube's loudness figure. A lower
// base volume leaves room to raise quiet tracks; loud ones are lowered. Off gives full volume,
// except on the test channel, which keeps the same base on and off so the two can be compared.
(function () {
  var TEST = '__obrevik_audio_test', BASE = 60;
  var state = window.__obrevikAudio = window.__obrevikAudio || {enabled: true, meta: {}, volume: null};
  var seed = window.OBREVIK_AUDIO_META || {};
  Object.keys(seed).forEach(function (id) {
    if (!state.meta[id] || (state.meta[id].checkedAt || 0) < (seed[id].checkedAt || 0)) state.meta[id] = seed[id];
  });
  function current() { return typeof player !== 'undefined' && player && player.getVideoData ? player.getVideoData().video_id || '' : ''; }
  function trial() { return typeof currentChannel !== 'undefined' && currentChannel === TEST; }
  function volume(id) {
    var m = state.meta[id];
    if (!state.enabled) return trial() ? BASE : 100;
    if (!m || !m.measured) return BASE;
    // loudnessDb is how far above YouTube's reference the track is: -6 dB doubles the base.
    return Math.max(5, Math.min(100, Math.round(BASE * Math.pow(10, -m.loudnessDb / 20))));
  }
  window.obrevikAudioMetadata = function (meta) { if (meta && meta.id) state.meta[meta.id] = meta; };
  window.obrevikAudioSetEnabled = function (on) { state.enabled = !!on; };
  window.obrevikAudioTick = function () {
    var id = current();
    if (!id || !player.setVolume) return;
    var v = volume(id);
    if (state.volume !== v || (player.getVolume && player.getVolume() !== v)) { player.setVolume(v); state.volume = v; }
  };
  window.obrevikAudioInfo = function () {
    var id = current(), m = state.meta[id];
    return {id: id, trial: trial(), loudnessDb: m ? m.loudnessDb : null, volume: id ? volume(id) : null, measured: !!(m && m.measured)};
  };
  function tests() { return (window.OBREVIK_AUDIO_TESTS || []).filter(function (t) { return t && /^[A-Za-z0-9_-]{11}$/.test(t.id); }); }
  // Plays the test tracks from track i on, as the page channel of the comparison test.
  window.obrevikAudioPlayTest = function (i) {
    var list = tests();
    if (!list.length || typeof allPlaylists === 'undefined') return;
    channelInfo[TEST] = {name: 'Hljóðpróf'};
    allPlaylists[TEST] = list.slice(i).concat(list.slice(0, i)).map(function (t) { return {id: t.id, title: t.label}; });
    loadChannel(TEST);
  };
  window.obrevikStartAudioTest = function () {
    var list = tests();
    if (!list.length || typeof allPlaylists === 'undefined') return [];
    window.obrevikAudioPlayTest(0);
    return list.map(function (t, i) { return {label: t.label, cmd: 'window.obrevikAudioPlayTest(' + i + ');'}; });
  };
})();
