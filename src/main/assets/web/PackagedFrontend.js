// The App's frontend: marks the layout and logs what the native side reports.
document.documentElement.dataset.tablet = String(window.__AE__.tablet);
['xzd:download', 'xzd:payment', 'xzd:listening', 'xzd:speech'].forEach(function (name) {
  window.addEventListener(name, function (event) { console.log(name, JSON.stringify(event.detail)); });
});
