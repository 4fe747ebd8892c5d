// Removes the page's overlays that the TV layout hides, so they neither show nor animate.
(function () {
  var overlays = document.querySelectorAll('.crt-overlay, #gr-mini-chat, .volume-control');
  for (var i = 0; i < overlays.length; i++) if (overlays[i].parentNode) overlays[i].parentNode.removeChild(overlays[i]);
})();
