// The page's script, served from the app by MainActivity for ".../local_asset/app.js".
// MainActivity calls refreshDarkMode() after each finished page; its user agent ends in " DarkMode"
// while the app is dark.
function refreshDarkMode() {
    document.documentElement.classList.toggle("dark", / DarkMode$/.test(navigator.userAgent));
}
