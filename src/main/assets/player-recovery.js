// Moves on with nextVideo() when the page's player reports an error, or stalls: buffering, not
// started, or playing with the clock standing still, for ten checks in a row. Installs once.
(function () {
  window.obrevikInstallRecovery = function () {
    if (window.__obrevikRecovery || typeof setInterval === 'undefined') return;
    window.__obrevikRecovery = true;
    var last = {id: '', time: -1, still: 0};
    function skip() { last.still = 0; if (typeof nextVideo === 'function') nextVideo(); }
    setInterval(function () {
      if (typeof player === 'undefined' || !player || !player.getPlayerState) return;
      if (player.addEventListener && !player.__obrevikWatched) {
        player.__obrevikWatched = true;
        player.addEventListener('onError', function () { skip(); });
      }
      var state = player.getPlayerState(), id = (player.getVideoData() || {}).video_id, time = player.getCurrentTime();
      var stuck = id && id === last.id && (state === 3 || state === -1 || (state === 1 && time === last.time));
      last.still = stuck ? last.still + 1 : 0;
      last.id = id; last.time = time;
      if (last.still >= 10) skip();
    }, 1000);
  };
  window.obrevikInstallRecovery();
})();
